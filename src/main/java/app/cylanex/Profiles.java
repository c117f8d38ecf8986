/*
 * Manages the proxy profile list: built-in entries (a standard preset when Endpoints reports one,
 * then catalog entries) followed by user entries kept in shared preferences as a sealed JSON
 * array. Imports come from pasted text or an HTTPS subscription URL. Both are parsed into unique
 * links that ProxyProfile.parse accepts, then merged with the stored entries by their source. When
 * a subscription import replaces entries, the replaced ones are saved under a key derived from a
 * SHA-256 hash of the URL, so rollback can restore them. Every write is staged by update and
 * applied by commit, which refreshes the in-memory cache on success or restores the prior values
 * and throws on failure.
 */
package app.cylanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Profiles {
  /**
   * Id of the standard preset, and also the default selection id when none is stored.
   */
  static final String STANDARD = "cf80";
  static final String BACKUP_ID = "backup_profile_id";
  private static final String SELECTED_ID = "profile_id";
  private static final String KEY = "profiles_v1";
  /**
   * MAX_PROFILES caps both a single parse and the merged stored list. MAX_BYTES (1 << 20 =
   * 1048576) caps the pasted input length and the downloaded body size.
   */
  private static final int MAX_PROFILES = 256, MAX_BYTES = 1 << 20;
  /**
   * Shared preset with an empty link and an empty source, so managed() is true for it.
   */
  private static final Entry DEFAULT =
      new Entry(STANDARD, "Стандарт", "", true);
  /**
   * A missing key gives a new empty list. A stored value equal to cachedValue returns the cached
   * list itself, so mutators copy it before changing it. A value starting with "gcm1." is opened,
   * decoded and cached. Any other value is decoded as plain JSON and rewritten through
   * ProfileVault.seal, ignoring sealing errors, without caching on that pass.
   */
  private static List<Entry> load(Context c) throws Exception {
    var p = Prefs.get(c);
    var raw = p.getString(KEY, null);
    if (raw == null) return new java.util.ArrayList<>();
    if (raw.equals(cachedValue) && cachedEntries != null) return cachedEntries;
    if (raw.startsWith("gcm1.")) {
      var entries = decode(ProfileVault.open(raw));
      cachedValue = raw;
      cachedEntries = entries;
      return entries;
    }
    var entries = decode(raw);
    try { p.edit().putString(KEY, ProfileVault.seal(raw)).apply(); } catch (Exception ignored) {}
    return entries;
  }
  /**
   * Builds a managed entry with an empty source whose id gets the "bundled-" prefix: id "eu"
   * becomes "bundled-eu".
   */
  static Entry bundled(String id, String name, String link) {
    return new Entry("bundled-" + id, name, link, true);
  }
  /** Presets first, then user profiles in insertion order. */
  public static synchronized List<Entry> list(Context c) {
    List<Entry> r = new java.util.ArrayList<>();
    if (Endpoints.hasStandard()) r.add(DEFAULT);
    r.addAll(ProfileCatalog.entries(c));
    // A failing load (an unopenable or malformed value) still returns the presets rather than an
    // exception.
    try { r.addAll(load(c)); } catch (Exception ignored) {}
    return r;
  }
  /**
   * Stored entries are not consulted; the standard id counts only while Endpoints.hasStandard() is
   * true.
   */
  private static boolean builtin(Context c, String id) {
    if (STANDARD.equals(id)) return Endpoints.hasStandard();
    for (var e : ProfileCatalog.entries(c)) if (e.id.equals(id)) return true;
    return false;
  }
  /**
   * Fallback chain: the stored id (defaulting to STANDARD) resolved by find, then the standard
   * preset, then the first catalog entry, then the first stored entry. It returns null when all
   * are absent or loading fails.
   */
  public static synchronized Entry selected(Context c) {
    var id = Prefs.get(c).getString(SELECTED_ID, STANDARD);
    var f = find(c, id);
    if (f != null) return f;
    if (Endpoints.hasStandard()) return DEFAULT;
    var builtins = ProfileCatalog.entries(c);
    if (!builtins.isEmpty()) return builtins.get(0);
    try {
      var stored = load(c);
      return stored.isEmpty() ? null : stored.get(0);
    } catch (Exception e) { return null; }
  }
  static synchronized Entry find(Context c, String id) {
    // The standard id never falls through to the catalog or stored lookup, even when the preset is
    // unavailable.
    if (STANDARD.equals(id)) return Endpoints.hasStandard() ? DEFAULT : null;
    for (var e : ProfileCatalog.entries(c)) if (e.id.equals(id)) return e;
    try { for (var e : load(c)) if (e.id.equals(id)) return e; } catch (Exception ignored) {}
    return null;
  }
  /**
   * A load failure returns null and keeps the key, while a clean miss deletes the stale backup id.
   * When the standard preset is unavailable, "cf80" is searched like any other id.
   */
  static synchronized Entry backup(Context c) {
    var p = Prefs.get(c);
    var id = p.getString(BACKUP_ID, "");
    if (id.isEmpty()) return null;
    if (STANDARD.equals(id) && Endpoints.hasStandard()) return DEFAULT;
    for (var e : ProfileCatalog.entries(c)) if (e.id.equals(id)) return e;
    try { for (var e : load(c)) if (e.id.equals(id)) return e; }
    catch (Exception ignored) { return null; }
    p.edit().remove(BACKUP_ID).apply();
    return null;
  }
  /**
   * An empty id clears the backup; an id unknown to find leaves the current value unchanged.
   */
  static synchronized void setBackup(Context c, String id) {
    var e = Prefs.get(c).edit();
    if (id.isEmpty()) e.remove(BACKUP_ID).apply();
    else if (find(c, id) != null) e.putString(BACKUP_ID, id).apply();
  }
  /** Selects a known profile and clears the last error. */
  public static synchronized boolean select(Context c, String id) {
    // Unknown ids return false and write nothing.
    if (find(c, id) == null) return false;
    Prefs.get(c).edit().putString(SELECTED_ID, id).remove("last_error").apply();
    return true;
  }
  /**
   * Only id, link and source are stored; decode rebuilds each name from its link through the Entry
   * constructor.
   */
  private static String encode(List<Entry> l) throws Exception {
    var a = new JSONArray();
    for (var e : l) a.put(new JSONObject().put("id", e.id).put("link", e.link).put("source", e.source));
    return ProfileVault.seal(a.toString());
  }
  /**
   * An element missing a field, or whose link ProxyProfile.parse rejects, is skipped silently, so
   * the result can be shorter than the array. Malformed top-level JSON throws.
   */
  private static List<Entry> decode(String raw) throws Exception {
    var r = new java.util.ArrayList<Entry>();
    var a = new JSONArray(raw);
    for (int i = 0; i < a.length(); i++) {
      try { var o = a.getJSONObject(i); r.add(new Entry(o.getString("id"), o.getString("link"), o.getString("source"))); }
      catch (Exception ignored) {}
    }
    return r;
  }
  /**
   * The 32-byte digest becomes 43 URL-safe Base64 characters without padding. Identical URL text
   * always maps to the same key, while any textual difference, such as a trailing slash, gives
   * another key.
   */
  private static String snapshotKey(String url) throws Exception {
    var digest = java.security.MessageDigest.getInstance("SHA-256")
        .digest(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    return "previous_subscription_" + android.util.Base64.encodeToString(
        digest, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING | android.util.Base64.URL_SAFE);
  }
  /**
   * Stages the list and the selection and clears last_error. The backup id is dropped only when it
   * is neither built-in nor among the new profiles. The editor is returned uncommitted, so callers
   * can add snapshot edits to the same batch.
   */
  private static SharedPreferences.Editor update(Context c, List<Entry> profiles, String selected)
      throws Exception {
    var p = Prefs.get(c);
    var editor = p.edit().putString(KEY, encode(profiles)).putString(SELECTED_ID, selected)
        .remove("last_error");
    var backup = p.getString(BACKUP_ID, "");
    if (!backup.isEmpty() && !builtin(c, backup)
        && profiles.stream().noneMatch(profile -> profile.id.equals(backup)))
      editor.remove(BACKUP_ID);
    return editor;
  }
  private static void commit(Context c, SharedPreferences.Editor editor, String key,
      List<Entry> profiles) {
    var p = Prefs.get(c);
    // Captures the current values of the list, selection, backup and snapshot keys before
    // committing. Putting a null value on an editor removes that key, so keys that were absent
    // stay absent after a restore.
    var rollback = p.edit().putString(KEY, p.getString(KEY, null))
        .putString(SELECTED_ID, p.getString(SELECTED_ID, null))
        .putString(BACKUP_ID, p.getString(BACKUP_ID, null));
    if (key != null)
      for (var retained : new String[]{key, key + "_selection", key + "_replacement"})
        rollback.putString(retained, p.getString(retained, null));
    var error = p.getString("last_error", null);
    // On success the cache takes the committed string and the caller's list. On failure the
    // captured values are reapplied asynchronously and an IllegalStateException is thrown.
    if (editor.commit()) {
      cachedValue = p.getString(KEY, null);
      cachedEntries = profiles;
      return;
    }
    // The staged edits remove last_error, so its old value is put back only when it is gone after
    // the failed commit.
    if (!p.contains("last_error")) rollback.putString("last_error", error);
    rollback.apply();
    throw new IllegalStateException("Не удалось сохранить профили");
  }
  static synchronized boolean canRollback(Context c, String urlText) {
    try {
      // True only when a snapshot exists for exactly this URL text; hashing errors yield false.
      return !urlText.isEmpty() && Prefs.get(c).contains(snapshotKey(urlText));
    } catch (Exception e) { return false; }
  }
  static synchronized boolean rollback(Context c, String urlText) throws Exception {
    if (urlText.isEmpty()) return false;
    var key = snapshotKey(urlText);
    var backup = Prefs.get(c).getString(key, null);
    if (backup == null) return false;
    // An empty decode throws and leaves the snapshot in place for another attempt.
    var previous = decode(ProfileVault.open(backup));
    if (previous.isEmpty()) throw new IllegalStateException("Предыдущая подписка недоступна");
    var result = new java.util.ArrayList<>(load(c));
    // Current entries from this URL are swapped for the snapshot entries, which are appended after
    // the remaining ones.
    result.removeIf(profile -> urlText.equals(profile.source));
    result.addAll(previous);
    if (result.size() > MAX_PROFILES) throw new IllegalStateException("Лимит — " + MAX_PROFILES + " профилей");
    var selected = Prefs.get(c).getString(SELECTED_ID, STANDARD);
    var current = selected;
    var exists = builtin(c, current) || result.stream().anyMatch(profile -> profile.id.equals(current));
    var activeSelection = Prefs.get(c).getString(key + "_selection", "");
    var activeReplacement = Prefs.get(c).getString(key + "_replacement", "");
    // Example: the import stored _selection A and _replacement B. If B is still selected and A is
    // back, A is reselected. Otherwise, when the current selection vanished with the removed
    // entries, the first snapshot entry is chosen.
    if (selected.equals(activeReplacement) && previous.stream().anyMatch(profile -> profile.id.equals(activeSelection)))
      selected = activeSelection;
    else if (!exists) selected = previous.get(0).id;
    // The snapshot keys are dropped in the same batch, so each snapshot can be restored once.
    var editor = update(c, result, selected).remove(key)
        .remove(key + "_selection").remove(key + "_replacement");
    commit(c, editor, key, result);
    LinkService.profilesChanged();
    return true;
  }
  public static synchronized void remove(Context c, Entry entry) throws Exception {
    var result = new java.util.ArrayList<>(load(c));
    // Entries with a source are removed together with every entry of that subscription; standalone
    // entries are matched by id.
    result.removeIf(item -> (entry.source.isEmpty() ? item.id : item.source)
        .equals(entry.source.isEmpty() ? entry.id : entry.source));
    var selected = Prefs.get(c).getString(SELECTED_ID, "");
    var current = selected;
    // The default "" never matches, so a missing selection becomes the first remaining entry, or
    // STANDARD when none remain.
    if (!builtin(c, current) && result.stream().noneMatch(item -> item.id.equals(current)))
      selected = result.isEmpty() ? STANDARD : result.get(0).id;
    var editor = update(c, result, selected);
    var key = entry.source.isEmpty() ? null : snapshotKey(entry.source);
    if (key != null)
      editor.remove(key).remove(key + "_selection").remove(key + "_replacement");
    commit(c, editor, key, result);
    LinkService.profilesChanged();
  }
  public static int importInput(Context c, String input) throws Exception {
    var trimmed = input.trim();
    if (trimmed.isEmpty()) throw new IllegalArgumentException("Вставьте ссылку на профиль или HTTPS-подписку");
    if (trimmed.length() > MAX_BYTES) throw new IllegalArgumentException("Список слишком большой");
    var sourceUrl = "";
    if (trimmed.regionMatches(true, 0, "https://", 0, 8)) {
      sourceUrl = trimmed;
      trimmed = download(trimmed);
    }
    var parsed = parse(trimmed);
    synchronized (Profiles.class) {
      var existing = load(c);
      var retained = new java.util.ArrayList<Entry>();
      var replaced = new java.util.ArrayList<Entry>();
      var previousBySource = new java.util.HashMap<String, Entry>();
      // For pasted text sourceUrl is empty, so standalone entries go into previousBySource by link
      // but stay retained, and replaced stays empty.
      for (var entry : existing) {
        var sameSource = sourceUrl.equals(entry.source);
        if (sameSource) previousBySource.putIfAbsent(entry.link, entry);
        if (!sourceUrl.isEmpty() && sameSource) replaced.add(entry);
        else retained.add(entry);
      }
      // Reimport of an unchanged subscription should not rewrite its metadata.
      if (!replaced.isEmpty() && parsed.equals(previousBySource.keySet())) return parsed.size();
      // A subscription reuses the existing entry, keeping its id, for each link it already held
      // and gives new links a random UUID. Pasted links that already exist as standalone entries
      // are skipped. Example: pasting two links that are both stored returns 2 without writing.
      var imported = new java.util.ArrayList<Entry>();
      for (var link : parsed) {
        var previous = previousBySource.get(link);
        if (previous != null && sourceUrl.isEmpty()) continue;
        imported.add(previous == null ? new Entry(java.util.UUID.randomUUID().toString(), link, sourceUrl) : previous);
      }
      if (sourceUrl.isEmpty() && imported.isEmpty()) return parsed.size();
      retained.addAll(imported);
      if (retained.size() > MAX_PROFILES) throw new IllegalArgumentException("Лимит — " + MAX_PROFILES + " профилей");
      var selected = Prefs.get(c).getString(SELECTED_ID, "");
      var selectedExists = builtin(c, selected) || retained.stream().anyMatch(entry -> entry.id.equals(selected));
      // The selection is kept while it is built-in or still retained; otherwise the first imported
      // entry is chosen.
      var replacement = selectedExists ? selected : (imported.isEmpty() ? retained.get(0).id : imported.get(0).id);
      var editor = update(c, retained, replacement);
      // A snapshot is written only when a subscription replaced stored entries. The selection pair
      // is recorded only when the selected entry was among them; otherwise stale pair keys are
      // cleared.
      var key = replaced.isEmpty() ? null : snapshotKey(sourceUrl);
      if (key != null) {
        editor.putString(key, encode(replaced));
        if (replaced.stream().anyMatch(entry -> entry.id.equals(selected)))
          editor.putString(key + "_selection", selected)
              .putString(key + "_replacement", replacement);
        else
          editor.remove(key + "_selection").remove(key + "_replacement");
      }
      commit(c, editor, key, retained);
      LinkService.profilesChanged();
      // Counts unique valid links parsed, not the entries added.
      return parsed.size();
    }
  }
  // Accept raw lines and base64 subscriptions.
  private static LinkedHashSet<String> parse(String raw) {
    // Drops byte order marks. Text without "://" is Base64-decoded with whitespace removed, using
    // the URL-safe alphabet if '_' or '-' appears. Invalid Base64 leaves the text unchanged.
    var text = raw.trim().replace("\uFEFF", "");
    if (!text.contains("://")) {
      try {
        var compact = text.replaceAll("\\s+", "");
        var flags = android.util.Base64.DEFAULT;
        if (compact.contains("_") || compact.contains("-")) flags = android.util.Base64.URL_SAFE;
        text = new String(android.util.Base64.decode(compact, flags), java.nio.charset.StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ignored) {}
    }
    var result = new LinkedHashSet<String>();
    IllegalArgumentException first = null;
    // Lines split on '\n', and trim also drops a trailing '\r'. Empty lines, lines over 8192
    // characters and duplicates are skipped.
    for (int start = 0; start < text.length();) {
      int end = text.indexOf('\n', start);
      if (end < 0) end = text.length();
      var value = text.substring(start, end).trim();
      start = end + 1;
      if (value.isEmpty() || value.length() > 8192 || result.contains(value)) continue;
      try {
        ProxyProfile.parse(value);
      } catch (IllegalArgumentException e) {
        // Keep unrelated subscription entries possible while preserving a specific protocol error.
        if (first == null && (value.regionMatches(true, 0, "vless://", 0, 8)
            || value.regionMatches(true, 0, "hysteria2://", 0, 12)
            || value.regionMatches(true, 0, "hy2://", 0, 6)))
          first = e;
        continue;
      }
      result.add(value);
      // The check runs after each add, so the 257th unique valid link throws.
      if (result.size() > MAX_PROFILES) throw new IllegalArgumentException("В подписке больше " + MAX_PROFILES + " профилей");
    }
    if (result.isEmpty()) {
      // Rethrows the first vless, hysteria2 or hy2 parse error, so the message stays
      // protocol-specific.
      if (first != null) throw first;
      throw new IllegalArgumentException("Нет совместимых профилей VLESS или Hysteria 2");
    }
    return result;
  }
  private static String download(String urlText) throws Exception {
    java.net.URI uri;
    try { uri = new java.net.URI(urlText); }
    catch (java.net.URISyntaxException e) {
      throw new IllegalArgumentException("Нужна корректная HTTPS-ссылка подписки");
    }
    // Port -1 (none given) passes, while 0 and values above 65535 are rejected. Links with user
    // info or a fragment are refused.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
        || uri.getRawUserInfo() != null || uri.getRawFragment() != null
        || uri.getPort() == 0 || uri.getPort() > 65535)
      throw new IllegalArgumentException("Нужна корректная HTTPS-ссылка подписки");
    var connection = (HttpsURLConnection) uri.toURL().openConnection();
    connection.setUseCaches(false);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(8_000);
    // Redirects are not followed, so a 3xx response fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "Cylanex-Android/2.4");
    try {
      if (connection.getResponseCode() != 200)
        throw new IllegalArgumentException("Сервер подписки не вернул список");
      // Hard wall-clock cap in addition to the per-read socket timeout.
      var deadline = android.os.SystemClock.elapsedRealtime() + 15_000;
      try (var input = connection.getInputStream();
           var output = new java.io.ByteArrayOutputStream()) {
        var buffer = new byte[8192];
        while (true) {
          var read = input.read(buffer);
          if (read == -1) break;
          // Checked before writing: with 1,046,000 bytes buffered, another 8192 would exceed
          // 1048576 and throws.
          if (output.size() + read > MAX_BYTES)
            throw new IllegalArgumentException("Подписка больше 1 МБ");
          // The deadline is checked only between reads; each blocking read is bounded by the
          // 8-second read timeout.
          if (android.os.SystemClock.elapsedRealtime() > deadline)
            throw new java.io.IOException("Время загрузки истекло");
          output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
      }
    } finally { connection.disconnect(); }
  }
  public static final class Entry {
    public final String id, name, source, link;
    /**
     * Preset constructor: source is always empty, and the boolean does not affect any field.
     */
    private Entry(String id, String name, String link, boolean preset) { this.id = id; this.name = name; source = ""; this.link = link; }
    /**
     * True for presets (empty link) and bundled entries; parsed entries hold non-empty links, so
     * they need the "bundled-" prefix.
     */
    public boolean managed() { return link.isEmpty() || id.startsWith("bundled-"); }
    Entry(String id, String link, String source) throws Exception {
      this.id = id;
      this.link = link;
      this.source = source;
      var parsed = ProxyProfile.parse(link);
      var tag = java.net.URI.create(link).getFragment();
      if (tag != null) tag = tag.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
      name = tag == null || tag.isEmpty() ? parsed.label + " · " + parsed.host
          : tag.substring(0, Math.min(80, tag.length()));
    }
  }
  /**
   * Read and written only under the class lock. The cache is valid while cachedValue equals the
   * stored string, so any other write to the key invalidates it.
   */
  private static List<Entry> cachedEntries;
  private static String cachedValue;
}
