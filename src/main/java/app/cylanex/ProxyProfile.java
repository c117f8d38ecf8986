package app.cylanex;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProxyProfile {
    final String host;
    final String label;
    final JSONObject outbound;

    private ProxyProfile(String host, String label, JSONObject outbound) {
        this.host = host;
        this.label = label;
        this.outbound = outbound;
    }

    static ProxyProfile parse(String line) {
        // This branch is outside the try below, so exceptions from VlessProfile.parse reach the
        // caller unchanged.
        if (line.regionMatches(true, 0, "vless://", 0, 8)) {
            VlessProfile vless = VlessProfile.parse(line);
            try {
                return new ProxyProfile(vless.host, vless.label(), vless.outbound());
            } catch (JSONException error) {
                throw new IllegalArgumentException("Не удалось подготовить профиль VLESS");
            }
        }
        try {
            final var uri = new URI(line);
            final String scheme = uri.getScheme();
            if (!"hy2".equalsIgnoreCase(scheme) && !"hysteria2".equalsIgnoreCase(scheme))
                throw new IllegalArgumentException();
            final String host = uri.getHost();
            final String auth = uri.getUserInfo();
            final int port = uri.getPort() == -1 ? 443 : uri.getPort();
            if (host == null || auth == null || auth.isEmpty() || port < 1 || port > 65535)
                throw new IllegalArgumentException();
            final var fields = new HashMap<String, String>();
            if (uri.getRawQuery() != null) for (final String part : uri.getRawQuery().split("&")) {
                final String[] entry = part.split("=", 2);
                // Only sni, pinSHA256, pcs and insecure are accepted, each at most once, because
                // put returns the earlier value on a duplicate. A part without "=" is rejected.
                // Plus signs are pre-escaped, so "a+b" decodes to "a+b" and not "a b".
                if (entry.length != 2 || !entry[0].matches("sni|pinSHA256|pcs|insecure")
                    || fields.put(entry[0], URLDecoder.decode(entry[1].replace("+", "%2B"), "UTF-8")) != null)
                    throw new IllegalArgumentException();
            }
            final var tls = new JSONObject()
                .put("serverName", fields.getOrDefault("sni", host))
                .put("alpn", new JSONArray().put("h3"));
            // pinSHA256 takes precedence over pcs, and colons are removed, so "AB:CD:…" and
            // "abcd…" compare equal.
            final String pin = fields.getOrDefault("pinSHA256", fields.getOrDefault("pcs", ""))
                .replace(":", "").toLowerCase(Locale.ROOT);
            if (!pin.isEmpty()) {
                // When pcs is given next to pinSHA256, it must name the same 64-digit hash.
                if (!pin.matches("[0-9a-f]{64}")
                    || !pin.equalsIgnoreCase(fields.getOrDefault("pcs", pin).replace(":", ""))) {
                    throw new IllegalArgumentException();
                }
                tls.put("pinnedPeerCertSha256", pin);
            } else if (!fields.getOrDefault("insecure", "0").matches("0|false")) {
                throw new IllegalArgumentException();
            }
            final var streamSettings = new JSONObject()
                .put("network", "hysteria")
                .put("security", "tls")
                .put("tlsSettings", tls)
                .put("hysteriaSettings", new JSONObject().put("version", 2).put("auth", auth));
            return new ProxyProfile(host, "Hysteria 2", new JSONObject()
                .put("protocol", "hysteria")
                .put("settings", new JSONObject().put("version", 2).put("address", host).put("port", port))
                .put("streamSettings", streamSettings));
        } catch (Exception error) {
            // This also catches the bare IllegalArgumentExceptions above, URI syntax errors and
            // JSON errors, and gives them all this one message.
            throw new IllegalArgumentException("Проверьте параметры VLESS или Hysteria 2");
        }
    }
}
