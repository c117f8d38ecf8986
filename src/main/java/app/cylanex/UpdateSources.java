/*
 * Fetches the update manifest and APK from the update site, falling back to GitHub releases only
 * when the caller says the origin has a mirror and retry judges the first failure recoverable.
 * manifest and apk each try the site URL first, then a GitHub URL, writing through a
 * caller-supplied Transfer. connect opens HTTPS connections hop by hop, following at most three
 * validated redirects and only for GitHub. message maps any failure to Russian text for the user,
 * and every APK is checked by size and hash before apk returns.
 */
package app.cylanex;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;

final class UpdateSources {
    static final String RELEASES =
            "https://github.com/example-team/example-app/releases";
    static final String MANIFEST = "/updates/stable/release.json";

    /**
     * True only for a non-empty origin equal to Endpoints.site(), so an empty origin never gets
     * the GitHub fallback.
     */
    static boolean hasMirror(String origin) {
        return !origin.isEmpty() && origin.equals(Endpoints.site());
    }

    static byte[] manifest(String origin, boolean mirror, Transfer transfer) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        IOException first;
        try {
            // Passes -1 as the expected size, while fetch passes the release's apkSize.
            transfer.get(origin + MANIFEST, false, -1, data);
            return data.toByteArray();
        } catch (IOException e) {
            // A non-mirrored origin or a non-retryable error propagates unchanged; otherwise the
            // error is kept so the final message can describe the site failure.
            if (!mirror || !retry(e)) throw e;
            first = e;
        }
        // Drops any partial bytes from the failed site attempt so the GitHub body is not appended
        // to them.
        data.reset();
        try {
            transfer.get(RELEASES + "/latest/download/release.json", true, -1, data);
            return data.toByteArray();
        } catch (IOException e) {
            // A non-retryable GitHub error, such as an interruption, is thrown as is instead of
            // the combined message.
            if (!retry(e)) throw e;
            // Report the original site failure, noting that the GitHub fallback failed too.
            throw new NetworkFailure(message(first) + " Проверка через GitHub тоже не удалась.");
        }
    }

    static void apk(
            Updates.Release release,
            File file,
            boolean mirror,
            Transfer transfer,
            Updates.Progress progress) throws Exception {
        // For version 1.2.3 this gives /cylanex-1.2.3.apk, and the fallback URL becomes RELEASES +
        // /download/v1.2.3/cylanex-1.2.3.apk.
        String path = "/cylanex-" + release.version + ".apk";
        try {
            fetch(release.origin + path, false, release, file, transfer, progress);
            return;
        } catch (IOException e) {
            // IntegrityFailure is an IOException that retry accepts, so a bad file from the site
            // also triggers the GitHub download.
            if (!mirror || !retry(e)) throw e;
        }
        progress.mirror();
        // An error from the GitHub attempt propagates directly, with no combined message.
        fetch(RELEASES + "/download/v" + release.version + path, true, release, file,
                transfer, progress);
    }

    private static void fetch(
            String url,
            boolean github,
            Updates.Release release,
            File file,
            Transfer transfer,
            Updates.Progress progress) throws Exception {
        // FileOutputStream truncates the target, and the stream is closed before the length and
        // hash are read.
        try (OutputStream out = new FileOutputStream(file)) {
            transfer.get(url, github, release.apkSize, out);
        }
        progress.verifying();
        // The hash is computed only when the length already matches, because || short-circuits.
        if (file.length() != release.apkSize
                || !release.apkHash.equals(Updates.hash(file))) throw new IntegrityFailure();
    }

    static boolean noSpace(Throwable error) {
        // Walks the whole cause chain, so a wrapped ENOSPC is still found.
        for (Throwable item = error; item != null; item = item.getCause()) {
            if (item instanceof ErrnoException && ((ErrnoException) item).errno == OsConstants.ENOSPC)
                return true;
            String text = item.getMessage();
            if (text != null && (text.contains("ENOSPC")
                    || text.contains("No space left on device")))
                return true;
        }
        return false;
    }

    private static boolean retry(IOException error) {
        // A SocketTimeoutException is an InterruptedIOException but stays retryable, while any
        // other interruption, full storage or a missing file ends the attempt.
        return !Thread.currentThread().isInterrupted()
                && !noSpace(error)
                && !(error instanceof FileNotFoundException)
                && (!(error instanceof InterruptedIOException)
                || error instanceof SocketTimeoutException);
    }

    static String message(Throwable error) {
        // The first matching check wins, so full storage anywhere in the cause chain outranks the
        // outer exception type.
        if (noSpace(error))
            return "Во внутренней памяти нет места для обновления. Освободи место и повтори загрузку.";
        if (error instanceof IntegrityFailure || error instanceof GeneralSecurityException
                || error instanceof JSONException)
            return "Проверка обновления не пройдена. Установка остановлена. Проверь адрес сайта и повтори позже.";
        if (error instanceof UnknownHostException)
            return "Не удалось найти сервер обновлений. Проверь подключение или смени сеть.";
        if (error instanceof SocketTimeoutException)
            return "Сервер слишком долго не отвечал. Попробуй другую сеть.";
        if (error instanceof SSLException)
            return "Не удалось установить защищённое соединение. Проверь дату и время на телефоне.";
        // Uses the message built by connect or manifest, which already reads as user text.
        if (error instanceof NetworkFailure) return error.getMessage();
        if (error instanceof SocketException)
            return "Соединение прервалось. Проверь сеть и повтори загрузку.";
        if (error instanceof FileNotFoundException)
            return "Не удалось открыть файл обновления в кэше приложения. Повтори загрузку.";
        return "Не удалось получить или проверить файлы обновления. Повтори попытку позже.";
    }

    // Only plain HTTPS redirects to GitHub release assets or a tagged release manifest are accepted.
    static URL redirected(URL source, String location) throws IOException {
        if (location == null) throw new IOException("Missing redirect");
        // Resolves a relative Location against the current URL before the checks.
        URL url = new URL(source, location);
        boolean valid = "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443) && url.getRef() == null
                && (("release-assets.githubusercontent.com"
                .equalsIgnoreCase(url.getHost())
                || ("github.com".equalsIgnoreCase(url.getHost())
                && url.getPath().matches(
                "/example-team/example-app/releases/download/v[0-9]+[.][0-9]+[.][0-9]+/release[.]json"))));
        if (!valid) throw new IOException("Unexpected redirect");
        return url;
    }

    static HttpsURLConnection connect(
            String initial,
            boolean github,
            boolean serviceFile) throws IOException {
        URL url = new URL(initial);
        for (int redirects = 0; !Thread.currentThread().isInterrupted(); ) {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Redirects are handled by the loop so each hop passes through redirected.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            // The read timeout is 7 s when serviceFile is true and 20 s otherwise.
            connection.setReadTimeout(serviceFile ? 7_000 : 20_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = connection.getResponseCode();
                // The open connection is handed to the caller.
                if (code == HttpsURLConnection.HTTP_OK) return connection;
                // && binds tighter than ||, and the counter is compared before incrementing, so
                // the fourth redirect fails; for a site connection the counter is never touched.
                if (!github || redirects++ >= 3 || code != HttpsURLConnection.HTTP_MOVED_PERM
                        && code != HttpsURLConnection.HTTP_MOVED_TEMP
                        && code != HttpsURLConnection.HTTP_SEE_OTHER
                        && code != 307 && code != 308)
                    throw new NetworkFailure((github ? "GitHub" : "Сайт обновлений")
                            + " вернул HTTP " + code + ". Попробуй позже или смени сеть.");
                url = redirected(url, connection.getHeaderField("Location"));
            } catch (Throwable e) {
                connection.disconnect();
                throw e;
            }
            // The redirect response is closed before the next hop opens a new connection.
            connection.disconnect();
        }
        // Reached only when the thread is interrupted, which retry treats as final.
        throw new InterruptedIOException();
    }

    static final class NetworkFailure extends IOException {
        NetworkFailure(String message) { super(message); }
    }
    static final class IntegrityFailure extends IOException {}
    /**
     * Writes the body of url into output; expectedSize is -1 for the manifest and apkSize for the
     * APK.
     */
    interface Transfer {
        void get(
                String url,
                boolean github,
                long expectedSize,
                OutputStream output) throws Exception;
    }
}
