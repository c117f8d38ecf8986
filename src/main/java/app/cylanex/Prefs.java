/*
 * Keeps app settings in the private preferences file "cylanex": a 32-digit lowercase hexadecimal
 * secret, which also serves as the local SOCKS password, and the local proxy port. secret creates
 * and stores the value on first use and retries writes that failed. rotateSecret replaces it and
 * drops the confirmed Telegram port, restoring both if the commit fails.
 */
package app.cylanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Local Android persistence for the generated Telegram secret and its listener state. */
public final class Prefs {
    /**
     * Holds a secret whose commit failed; while the stored value equals it, secret() keeps
     * retrying the write.
     */
    private static String pendingSecret;

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("cylanex", Context.MODE_PRIVATE);
    }

    /** If the secret cannot be committed, it is kept as pending in memory and the write is
     *  retried on the next call. */
    public static synchronized String secret(Context context) {
        SharedPreferences p = get(context);
        String saved = p.getString("secret", "");
        // A valid stored secret is returned at once unless it is still pending; an empty or
        // malformed value falls through and a new one is generated.
        if (saved.matches("[a-f0-9]{32}") && !saved.equals(pendingSecret)) return saved;
        if (!saved.matches("[a-f0-9]{32}")) saved = generateSecret();
        // The pending marker is cleared once the commit succeeds and kept otherwise, so the next
        // call writes the same value again instead of generating another.
        pendingSecret = p.edit().putString("secret", saved).commit() ? null : saved;
        return saved;
    }

    private static String generateSecret() {
        // Lowercase hexadecimal form, as accepted by secret().
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder secret = new StringBuilder(32);
        for (byte value : bytes) {
            // Each byte becomes two digits, high nibble first, so 0xA3 yields "a3"; forDigit gives
            // lowercase, matching the pattern checked in secret().
            secret.append(Character.forDigit((value & 0xFF) >>> 4, 16));
            secret.append(Character.forDigit(value & 0x0F, 16));
        }
        return secret.toString();
    }

    /** Reports whether the rotation was committed. On failure the previous secret and
     *  confirmed port are written back together. */
    static synchronized boolean rotateSecret(Context context) {
        SharedPreferences p = get(context);
        // Ensures a valid secret exists, creating one if needed, so the rollback has a value to
        // restore.
        String previous = secret(context);
        int confirmedPort = p.getInt("telegram_confirmed_port", -1);
        boolean written = p.edit().putString("secret", generateSecret())
                .remove("telegram_confirmed_port").commit();
        if (!written) {
            SharedPreferences.Editor rollback = p.edit().putString("secret", previous);
            if (confirmedPort >= 0) rollback.putInt("telegram_confirmed_port", confirmedPort);
            // The rollback is written asynchronously and its outcome is not checked.
            rollback.apply();
        }
        else pendingSecret = null;
        return written;
    }

    static int localPort(Context context) {
        SharedPreferences p = get(context);
        // Prefers local_proxy_port and falls back to socks_port; a missing value or one outside
        // 1024 to 65535, such as 80, gives 0.
        int port = p.getInt("local_proxy_port", p.getInt("socks_port", 0));
        return port >= 1024 && port <= 65535 ? port : 0;
    }

    /** Authenticates local SOCKS clients without creating a second persisted credential. */
    public static String socksPassword(Context context) {
        return secret(context);
    }

    public static String link(Context context) {
        // Requires a live LinkService; the link is built from the current secret.
        LinkService service = LinkService.live;
        if (service == null) throw new IllegalStateException("Сначала запустите подключение");
        return service.telegramLink(secret(context));
    }
}
