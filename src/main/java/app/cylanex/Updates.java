/*
 * Checks for, downloads and verifies app updates from a configurable HTTPS origin, and fetches a
 * signed profile catalog from the same origin. check obtains a manifest through UpdateSources,
 * verifies its signature with the certificate of the installed APK, and returns a Release only
 * when the offered version code is higher. prepare then builds the new APK under cache/updates,
 * first by applying a hash-matched patch to the installed APK and otherwise by downloading the
 * full APK. It checks the result against the release and the installed app before renaming it into
 * place. Every network read goes through downloadFrom, which enforces size limits, deadlines and
 * cancellation.
 */
package app.cylanex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.system.Os;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Адресом обновлений может стать только HTTPS-origin без пути, запроса, фрагмента
// и userinfo.
final class Updates {
    /**
     * Patches and profiles.json live under this path on the origin; a full APK without a patch is
     * fetched from the root as /cylanex-<version>.apk.
     */
    private static final String DIRECTORY = "/updates/stable/";
    /**
     * Caps the release manifest and profile catalog downloads at 64 KiB.
     */
    private static final int MANIFEST_LIMIT = 65536;
    static final String APK_NAME = "cylanex-update.apk";

    static String site(Context context) {
        // A stored site_origin overrides the built-in default from Endpoints.site().
        return Prefs.get(context).getString("site_origin", Endpoints.site());
    }

    static void changeSite(Context context, String value) throws Exception {
        // A blank value removes the override only when there is no built-in default; otherwise the
        // default is validated and stored like any other value.
        if (value.trim().isEmpty() && Endpoints.site().isEmpty()) {
            // The edit is made under the ProfileCatalog class lock, so it does not interleave with
            // other code that synchronizes on that class.
            synchronized (ProfileCatalog.class) {
                Prefs.get(context).edit().remove("site_origin")
                        .remove("catalog_next").remove("update_last_check").apply();
            }
            return;
        }
        URI uri = new URI(value.trim().isEmpty() ? Endpoints.site() : value.trim());
        String path = uri.getRawPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || (!path.isEmpty() && !"/".equals(path))
                || uri.getPort() == 0 || uri.getPort() > 65535) {
            throw new IllegalArgumentException();
        }
        synchronized (ProfileCatalog.class) {
            // Only scheme plus raw authority is stored, so the saved origin never has a trailing
            // slash. Changing it also clears catalog_next and update_last_check.
            Prefs.get(context).edit().putString("site_origin", "https://" + uri.getRawAuthority())
                    .remove("catalog_next").remove("update_last_check").apply();
        }
    }

    static String version(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Immutable description of one release from a verified manifest; path is relative to origin
     * and names either the patch or the full APK.
     */
    static final class Release {
        final String version, patchHash, apkHash, origin, path;
        final long code, patchSize, apkSize;

        // Подписанный release обязан содержать SHA-256 и размер полного APK,
        // даже если для установленной версии есть патч.
        Release(String origin, JSONObject release, JSONObject patch) throws Exception {
            this.origin = origin;
            version = release.getString("version");
            code = release.getLong("versionCode");
            // The version must be three dot-separated groups of one to five digits, such as
            // "2.14.0"; anything else throws IOException.
            if (!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"))
                throw new IOException();
            path = patch == null
                    ? "/cylanex-" + version + ".apk"
                    : DIRECTORY + patch.getString("file");
            // Without a patch, patchHash is null and patchSize is 0; prepare relies on the null
            // hash to skip patching.
            patchHash = patch == null ? null : digestField(patch, "sha256");
            patchSize = patch == null ? 0 : patch.getLong("size");
            apkHash = digestField(release, "apkSha256");
            apkSize = release.getLong("apkSize");
            // The full APK must be 1 byte to 128 MiB, and a patch 13 bytes to 16 MiB. A patch name
            // may contain only lowercase letters, digits, dots and hyphens before ".vlp", so it
            // cannot add a slash to the path.
            if (apkSize <= 0 || apkSize > ApkPatch.APK_LIMIT
                    || patch != null && (!patch.getString("file").matches("[a-z0-9][a-z0-9.-]{0,95}\\.vlp")
                            || patchSize < 13 || patchSize > ApkPatch.PATCH_LIMIT))
                throw new IOException("Invalid release");
        }
    }

    /**
     * prepare and downloadFrom call downloading, verifying and fallbackToApk; this class only
     * hands mirror on to UpdateSources.
     */
    interface Progress {
        void downloading(int percent);
        void verifying();
        void mirror();
        void fallbackToApk();
    }

    static Release check(Context context) throws Exception {
        return check(context, true);
    }

    // Для уведомления достаточно версии: установленный APK не хэшируется и патч не выбирается.
    static Release checkForNotification(Context context) throws Exception {
        return check(context, false);
    }

    /**
     * inventory decides whether the installed APK is hashed to choose a patch.
     */
    private static Release check(Context context, boolean inventory) throws Exception {
        String origin = site(context);
        // The manifest downloader has a 64 KiB cap and no progress, so downloadFrom gives it the
        // 12-second deadline.
        byte[] bytes = UpdateSources.manifest(origin, UpdateSources.hasMirror(origin),
                (target, mirror, required, destination) ->
                        downloadFrom(target, mirror, MANIFEST_LIMIT, required, destination, null));

        JSONObject wrapper = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The signature covers the raw payload bytes, which are parsed as JSON only after verify
        // succeeds.
        byte[] payload = Base64.decode(wrapper.getString("payload"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(wrapper.getString("signature"), Base64.NO_WRAP);
        PackageInfo installed = context.getPackageManager().getPackageInfo(
                context.getPackageName(), signingFlag());
        verify(installed, "cylanex-app-update-v1", payload, signature);
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));

        // Пока протокол одноверсионный, непонимаемая версия безопасно отклоняется целиком.
        if (json.getInt("schema") != 1) throw new IOException("Unsupported release");
        long newCode = json.getLong("versionCode");
        // Returns null unless the offered code is strictly greater; for example, manifest 105
        // against installed 105 yields null.
        if (newCode <= code(installed)) return null;
        // Патч подбирается только к цельному установленному APK без split-частей.
        return selectRelease(origin, json,
                inventory && context.getApplicationInfo().splitSourceDirs == null
                        ? new File(context.getApplicationInfo().sourceDir) : null);
    }

    // The patch is chosen by the SHA-256 of the installed APK; without a match
    // the full APK is prepared.
    static Release selectRelease(String origin, JSONObject json, File current) throws Exception {
        // patches maps the hex SHA-256 of an installed APK to its patch; a missing "patches" key
        // throws.
        JSONObject patches = json.getJSONObject("patches");
        // An empty map or a null file skips hashing entirely, and an unknown hash yields null, so
        // Release falls back to the full APK.
        JSONObject patch = current == null || patches.length() == 0 ? null
                : patches.optJSONObject(hash(current));
        return new Release(origin, json, patch);
    }

    // Каталог профилей подписан ключом приложения со своим назначением подписи.
    static JSONObject catalog(Context context, String origin) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // required is -1, so only the 64 KiB cap applies, not an exact length.
        downloadFrom(origin + DIRECTORY + "profiles.json", false, MANIFEST_LIMIT,
                -1, output, null);
        JSONObject wrapper = new JSONObject(output.toString("UTF-8"));
        // The signature covers the UTF-8 bytes of the catalog string, not the wrapper object.
        String body = wrapper.getString("catalog");
        verify(context.getPackageManager().getPackageInfo(context.getPackageName(), signingFlag()),
                "cylanex-profile-catalog-v1", body.getBytes(StandardCharsets.UTF_8),
                Base64.decode(wrapper.getString("signature"), Base64.NO_WRAP));
        return new JSONObject(body);
    }

    private static void verify(PackageInfo app, String purpose, byte[] data, byte[] signature)
            throws Exception {
        // signer throws IntegrityFailure unless the installed app has exactly one signing
        // certificate.
        byte[] certificate = signer(app);
        // Проверку принимает только ключ сертификата, которым подписан установленный APK.
        PublicKey key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
        // RSA keys use SHA256withRSA; any other key type is verified as ECDSA.
        Signature verifier = Signature.getInstance(
                "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA");
        verifier.initVerify(key);
        // The purpose string plus a NUL byte is hashed before the data. As a result, a signature
        // made for "cylanex-app-update-v1" does not verify as "cylanex-profile-catalog-v1", and the
        // reverse also fails.
        verifier.update((purpose + '\0').getBytes(StandardCharsets.UTF_8));
        verifier.update(data);
        if (!verifier.verify(signature)) throw new UpdateSources.IntegrityFailure();
    }

    /**
     * Deletes leftover patch-*.vlp and build-*.apk temp files from earlier prepare runs. The
     * finished APK is deleted unless keepApk is set, and failing to delete it throws.
     */
    static void clean(File directory, boolean keepApk) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) for (File stale : files) {
            String name = stale.getName();
            if (stale.isFile() && (name.startsWith("patch-") && name.endsWith(".vlp")
                    || name.startsWith("build-") && name.endsWith(".apk"))) stale.delete();
        }
        File apk = new File(directory, APK_NAME);
        if (!keepApk && apk.isFile() && !apk.delete()) throw new FileNotFoundException("Cannot replace old APK");
    }

    // Если Android сообщает квоту, на диске должно хватить места и патчу, и собранному APK.
    private static boolean patchFits(Context context, File directory, Release release) {
        StorageManager storage = context.getSystemService(StorageManager.class);
        if (storage == null) return true;
        try {
            // The space needed is the sum of both files: a 4 MiB patch and a 60 MiB APK need 64
            // MiB. A non-positive answer is treated as unknown and allowed.
            long available = storage.getAllocatableBytes(storage.getUuidForPath(directory));
            return available <= 0 || available >= release.patchSize + release.apkSize;
        } catch (IOException | RuntimeException exception) {
            // When the query fails, patching is still tried, and prepare falls back to the full
            // APK if the attempt fails with an IOException.
            return true;
        }
    }

    /**
     * Synchronized on the class, so two preparations in one process never share the updates
     * directory at once.
     */
    static synchronized void prepare(Context context, Release release, Progress progress)
            throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new FileNotFoundException();
        File output = apk(context);
        // An existing APK is reused only when both size and SHA-256 match the release, and it is
        // still checked against the installed app.
        boolean already = output.isFile() && output.length() == release.apkSize
                && release.apkHash.equals(hash(output));
        // clean runs before any download, so stale temp files are removed and a non-matching APK
        // is deleted.
        clean(directory, already);
        if (already) {
            verifyApk(context, release, output);
            return;
        }

        // The build goes to a temporary name so that a partial or unverified file never sits under
        // APK_NAME.
        File next = File.createTempFile("build-", ".apk", directory);
        boolean prepared = false;
        try {
            if (release.patchHash != null && patchFits(context, directory, release)) {
                File patch = File.createTempFile("patch-", ".vlp", directory);
                try {
                    try (OutputStream patchOutput = new FileOutputStream(patch)) {
                        // patchSize is both the limit and the exact length required, so a longer
                        // or shorter response fails.
                        downloadFrom(release.origin + release.path, false, release.patchSize,
                                release.patchSize, patchOutput, progress);
                    }
                    progress.verifying();
                    if (!release.patchHash.equals(hash(patch))) throw new UpdateSources.IntegrityFailure();
                    // The patch applies to the installed APK at sourceDir, and apkSize is passed
                    // as the expected output size.
                    ApkPatch.apply(new File(context.getApplicationInfo().sourceDir), patch, next,
                            release.apkSize);
                    // A hash mismatch leaves prepared false, so the full APK is downloaded
                    // instead.
                    prepared = release.apkHash.equals(hash(next));
                } catch (IOException unusablePatch) {
                    // An IOException from downloading or applying the patch is swallowed so the
                    // full APK can be tried, unless the thread was interrupted. Other exception
                    // types propagate.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                } finally {
                    // The patch file is removed whether patching succeeded or not.
                    patch.delete();
                }
            }
            if (!prepared) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // The fallback is reported only when a patch was actually offered.
                if (release.patchHash != null) progress.fallbackToApk();
                // The full-APK downloader passes the byte count as both limit and required length,
                // and it has progress, so downloadFrom gives it the 20-minute deadline.
                UpdateSources.apk(release, next, UpdateSources.hasMirror(release.origin),
                        (target, tolerant, bytes, destination) ->
                                downloadFrom(target, tolerant, bytes, bytes, destination, progress),
                        progress);
            }
            // The assembled APK is checked before it replaces the previous one.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            verifyApk(context, release, next);
            // Both files are in the same directory, so rename(2) replaces the old APK in one step.
            Os.rename(next.getPath(), output.getPath());
        } finally {
            // After a successful rename this deletes nothing; after a failure it removes the
            // partial build.
            next.delete();
        }
    }

    private static void verifyApk(Context context, Release release, File apk) throws Exception {
        PackageManager manager = context.getPackageManager();
        // getPackageArchiveInfo returns null for an archive it cannot parse, which fails the check
        // below.
        PackageInfo update = manager.getPackageArchiveInfo(apk.getPath(), signingFlag());
        // The update must have the same package name and exactly the release's version code, above
        // the installed one. Its single certificate must be byte-equal to the installed signer.
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), signingFlag());
        // Пакет, версия и сертификат должны совпасть с подписанным выпуском и установленным приложением.
        if (update == null || !current.packageName.equals(update.packageName)
                || code(update) != release.code || code(update) <= code(current)
                || !MessageDigest.isEqual(signer(current), signer(update)))
            throw new UpdateSources.IntegrityFailure();
    }

    static File apk(Context context) {
        return new File(context.getCacheDir(), "updates/" + APK_NAME);
    }

    private static String digestField(JSONObject object, String name) throws Exception {
        String value = object.getString(name);
        // Only 64 lowercase hex digits are accepted, the same form hash and hex produce, so string
        // equality works.
        if (!value.matches("[0-9a-f]{64}")) throw new IOException();
        return value;
    }

    private static int signingFlag() {
        // API 28 and later use signingInfo; older releases use the signatures array.
        return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static byte[] signer(PackageInfo info) throws IOException {
        // On API 28 and later a null signingInfo becomes null, which signer rejects.
        android.content.pm.Signature[] signers = Build.VERSION.SDK_INT >= 28
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        // Policy принимает только один стабильный сертификат, без модели lineage.
        if (signers == null || signers.length != 1) throw new UpdateSources.IntegrityFailure();
        return signers[0].toByteArray();
    }

    private static long code(PackageInfo info) {
        // On API 28 and later the full long version code is used; older releases use the int
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            // The file is read in 64 KiB blocks, so memory stays fixed even for a 128 MiB APK.
            byte[] chunk = new byte[65536];
            for (int read; (read = input.read(chunk)) >= 0;) {
                // Большой APK хэшируется долго; отмена проверяется на каждом блоке.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                digest.update(chunk, 0, read);
            }
        }
        return hex(digest.digest());
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder(64);
        // Each byte becomes two hex digits, high nibble first; the & 15 mask undoes sign
        // extension. For example, 0xA5 (-91) gives 'a' and then '5'.
        for (byte value : data) builder.append(Character.forDigit(value >>> 4 & 15, 16))
                .append(Character.forDigit(value & 15, 16));
        return builder.toString();
    }

    private static void downloadFrom(String url, boolean mirror, long maxBytes,
                                     long required, OutputStream output, Progress progress)
            throws Exception {
        // 20 минут на загрузку с прогрессом, 12 секунд на служебные файлы.
        long deadline = SystemClock.elapsedRealtime() + (progress == null ? 12_000 : 1_200_000);
        HttpsURLConnection connection = UpdateSources.connect(url, mirror, progress == null);
        try {
            String type = connection.getContentType();
            // A Content-Type starting with text/html in any letter case is rejected before the
            // body is read.
            if (type != null && type.regionMatches(true, 0, "text/html", 0, 9))
                throw new UpdateSources.NetworkFailure(
                        "Вместо файла сервер вернул веб-страницу. Попробуй другую сеть.");
            // An unknown length (-1) passes both tests below. A known length fails if it exceeds
            // maxBytes or differs from a non-negative required.
            long length = connection.getContentLengthLong();
            if (length > maxBytes || required >= 0 && length >= 0 && length != required)
                throw new IOException();
            long total = 0;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream()) {
                byte[] data = new byte[32768];
                for (int count; (count = input.read(data)) != -1;) {
                    // Отмена и общий срок проверяются после каждого блока.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (SystemClock.elapsedRealtime() > deadline)
                        throw new SocketTimeoutException();
                    total += count;
                    // The running total is capped again because a response without a length header
                    // is not limited by the earlier check.
                    if (total > maxBytes) throw new IOException("Update too large");
                    output.write(data, 0, count);
                    if (progress != null) {
                        // Callers with progress always pass the exact size as required. For
                        // example, 3 MiB of 12 MiB gives 25, and a callback fires only when the
                        // value changes.
                        int percent = (int) (total * 100 / required);
                        if (percent != lastPercent) {
                            progress.downloading(percent);
                            lastPercent = percent;
                        }
                    }
                }
            }
            // Catches a connection that ends early, such as 10 MiB received out of 12 MiB
            // expected.
            if (required >= 0 && required != total)
                throw new UpdateSources.NetworkFailure("Файл загрузился не полностью. Повтори загрузку.");
        } finally {
            connection.disconnect();
        }
    }
}
