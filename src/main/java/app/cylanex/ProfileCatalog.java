/*
 * Supplies the bundled profile list, first from the assets file profiles.json and then from a
 * cached catalog in preferences when that copy is not older. The highest revision seen is kept
 * both in memory and under public_catalog_highest, so refresh accepts only strictly newer catalogs
 * and rollback can return one step back. Stored copies are sealed through ProfileVault, and a
 * plain cached copy is resealed when loaded. Every static field is touched only under the class
 * monitor.
 */
package app.cylanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Versioned bundled-profile catalog with rollback to the previous copy. */
final class ProfileCatalog {
    private static final String CACHE = "public_catalog", PREVIOUS = "previous_public_catalog",
            HIGHEST = "public_catalog_highest";
    private static List<Profiles.Entry> current;
    private static long highestRevision = -1;
    private static JSONObject activeDocument;

    /**
     * Any violation throws, so a whole catalog is rejected: revision at least 1, at most 64
     * profiles, unique ids of 1 to 40 lowercase letters, digits or hyphens, names of 1 to 80
     * characters, links up to 8192 characters that ProxyProfile.parse accepts.
     */
    private static List<Profiles.Entry> parse(JSONObject root) throws Exception {
        if (root.getLong("revision") < 1) throw new IllegalArgumentException();
        JSONArray profiles = root.getJSONArray("profiles");
        if (profiles.length() > 64) throw new IllegalArgumentException();
        List<Profiles.Entry> out = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.getJSONObject(i);
            String id = p.getString("id"), name = p.getString("name"), link = p.getString("link");
            if (!id.matches("[a-z0-9-]{1,40}") || !ids.add(id) || name.isEmpty()
                    || name.length() > 80 || link.length() > 8192) throw new IllegalArgumentException();
            ProxyProfile.parse(link); out.add(Profiles.bundled(id, name, link));
        }
        return Collections.unmodifiableList(out);
    }

    private static void activate(JSONObject root, List<Profiles.Entry> updated) {
        current = updated; activeDocument = root;
        // highestRevision only ever grows; a root without a revision leaves it unchanged.
        if (root != null) highestRevision = Math.max(highestRevision, root.optLong("revision", -1));
    }

    static synchronized List<Profiles.Entry> entries(Context context) {
        if (current != null) return current;
        // The empty list is stored first, so if both sources fail, later calls return it without
        // retrying.
        current = Collections.emptyList();
        highestRevision = Prefs.get(context).getLong(HIGHEST, -1);
        try (InputStream input = context.getAssets().open("profiles.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The bundled file is capped at 65536 bytes.
                if (out.size() + read > 65536) throw new IOException();
                out.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(out.toString("UTF-8")); activate(root, parse(root));
        } catch (Exception ignored) {}
        String cached = Prefs.get(context).getString(CACHE, null);
        if (cached != null) try {
            boolean sealed = cached.startsWith("gcm1.");
            JSONObject root = new JSONObject(sealed ? ProfileVault.open(cached) : cached);
            long activeRevision = activeDocument == null ? -1 : activeDocument.getLong("revision");
            List<Profiles.Entry> cachedCatalog = parse(root);
            // Bundled revision 5 with cached revision 3 and a stored highest of 3 keeps the
            // bundled catalog, moves 3 into the rollback slot and stores 5. After a rollback to 3
            // with a stored highest of 7, the cached 3 is activated instead.
            if (Prefs.get(context).getLong(HIGHEST, -1) < activeRevision
                    && root.getLong("revision") < activeRevision) {
                // An older cached catalog does not replace the bundled one; it becomes the rollback copy.
                Prefs.get(context).edit().putString(PREVIOUS, ProfileVault.seal(root.toString()))
                        .putString(CACHE, ProfileVault.seal(activeDocument.toString()))
                        .putLong(HIGHEST, highestRevision).apply();
            } else {
                activate(root, cachedCatalog);
                // Store a plain cached catalog in sealed form.
                if (!sealed) Prefs.get(context).edit()
                        .putString(CACHE, ProfileVault.seal(cached))
                        .putLong(HIGHEST, highestRevision).apply();
            }
        } catch (Exception ignored) {}
        return current;
    }

    /** Persists a newer catalog before activating it; revisions not above the highest seen
     *  one are ignored. */
    static boolean refresh(Context context, String site) throws Exception {
        // The fetch runs outside the lock; the site is then checked again so a result for a site
        // that changed in the meantime is dropped.
        JSONObject root = Updates.catalog(context, site);
        synchronized (ProfileCatalog.class) {
            if (!site.equals(Updates.site(context))) return false;
            entries(context); long revision = root.getLong("revision");
            if (revision <= highestRevision) return false;
            List<Profiles.Entry> updated = parse(root);
            SharedPreferences.Editor edit = Prefs.get(context).edit()
                    .putString(CACHE, ProfileVault.seal(root.toString())).putLong(HIGHEST, revision);
            // The catalog being replaced becomes the one-step rollback copy.
            if (activeDocument != null)
                edit.putString(PREVIOUS, ProfileVault.seal(activeDocument.toString()));
            clearRemovedBackup(context, edit, updated);
            if (!commitCatalog(context, edit)) throw new IOException("Не удалось сохранить каталог");
            // Memory changes only after the commit succeeds, so a failed write leaves the active
            // catalog untouched.
            activate(root, updated); LinkService.profilesChanged(); return true;
        }
    }

    private static boolean commitCatalog(Context context, SharedPreferences.Editor edit) {
        SharedPreferences p = Prefs.get(context);
        // A snapshot of the current values; putString with null removes a key, so keys that were
        // absent stay absent after a rollback write.
        SharedPreferences.Editor rollback = p.edit()
                .putString(CACHE, p.getString(CACHE, null))
                .putString(PREVIOUS, p.getString(PREVIOUS, null))
                .putString("backup_profile_id", p.getString("backup_profile_id", null));
        if (p.contains(HIGHEST)) rollback.putLong(HIGHEST, p.getLong(HIGHEST, -1));
        else rollback.remove(HIGHEST);
        boolean ok = edit.commit();
        if (!ok) rollback.apply(); // Writes back the values saved before the failed commit.
        return ok;
    }

    private static void clearRemovedBackup(Context context, SharedPreferences.Editor edit,
                                           List<Profiles.Entry> updated) {
        String backupId = Prefs.get(context).getString("backup_profile_id", "");
        // Only a bundled- prefixed backup id is cleared, and only when the new list no longer has
        // that id.
        if (backupId.startsWith("bundled-") && updated.stream().noneMatch(entry -> entry.id.equals(backupId)))
            edit.remove("backup_profile_id");
    }

    static synchronized boolean canRollback(Context context) {
        return Prefs.get(context).contains(PREVIOUS);
    }

    static synchronized boolean rollback(Context context) throws Exception {
        // entries loads highestRevision from preferences before it is written back below.
        entries(context); String previous = Prefs.get(context).getString(PREVIOUS, null);
        if (previous == null) return false;
        JSONObject root = new JSONObject(ProfileVault.open(previous));
        List<Profiles.Entry> restored = parse(root);
        // The sealed copy moves as it is into the cache; HIGHEST stays at the highest revision
        // seen, so refresh still needs a newer one, and PREVIOUS is removed so only one step back
        // is possible.
        SharedPreferences.Editor edit = Prefs.get(context).edit().putString(CACHE, previous)
                .putLong(HIGHEST, highestRevision).remove(PREVIOUS);
        clearRemovedBackup(context, edit, restored);
        if (!commitCatalog(context, edit)) throw new IOException("Не удалось восстановить каталог");
        activate(root, restored);
        LinkService.profilesChanged(); return true;
    }
}
