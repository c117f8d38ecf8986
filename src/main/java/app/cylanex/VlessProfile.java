package app.cylanex;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Парсер одной строки VLESS. */
public final class VlessProfile {

  public final String host;
  public final int port;
  public final String id;
  /**
   * Always tcp, xhttp, grpc or ws once construction succeeds, since any other value fails the
   * security check; raw and splithttp arrive here already renamed.
   */
  public final String transport;
  public final String sni;
  public final String fingerprint;
  public final String publicKey;
  public final String shortId;
  public final String spider;
  public final String httpHost;
  public final String path;
  /**
   * Defaults to gun for gRPC and auto otherwise; gRPC accepts only gun or multi, XHTTP only the
   * four modes checked below, and outbound() ignores it for the other transports.
   */
  public final String mode;
  public final String flow;
  public final String serviceName;
  public final String authority;
  /**
   * True for WebSocket with TLS; when false the profile is Reality, so this one flag picks the
   * branch in validation, label() and outbound().
   */
  private final boolean webSocketTls;

  /** Ошибка, текст которой показывается пользователю без замены общим сообщением. */
  private static final class UnsupportedProfile extends IllegalArgumentException {
    UnsupportedProfile(String message) {
      super(message);
    }
  }

  /**
   * Escapes a literal plus before decoding so it stays a plus instead of turning into a space: the
   * raw value a+b becomes a%2Bb and decodes back to a+b.
   */
  private static String decode(String value) throws Exception {
    return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
  }

  /**
   * UnsupportedProfile is rethrown with its own text. Any other failure is replaced by one generic
   * message, including a bad UUID, a malformed URI or a plain IllegalArgumentException from
   * validation.
   */
  public static VlessProfile parse(String link) {
    try {
      return new VlessProfile(link.trim());
    } catch (UnsupportedProfile exception) {
      throw exception;
    } catch (Exception exception) {
      throw new IllegalArgumentException("Проверьте адрес и параметры VLESS");
    }
  }

  private VlessProfile(String link) throws Exception {
    URI uri = new URI(link);
    // A link with no explicit port has getPort() of -1 and is rejected here, as is a missing host.
    if (!"vless".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
        || uri.getPort() < 1 || uri.getPort() > 65535) {
      throw new IllegalArgumentException();
    }
    host = uri.getHost();
    port = uri.getPort();
    // A missing or malformed user part makes fromString throw, which parse reports with the
    // generic message; the stored id is the canonical lower-case form.
    id = UUID.fromString(uri.getUserInfo()).toString();

    Map<String, String> parameters = new HashMap<>();
    if (uri.getRawQuery() != null) {
      // Items with no '=' or with an empty name are skipped, and a repeated name keeps its last
      // value; only the first '=' splits, so a value may contain more of them.
      for (String item : uri.getRawQuery().split("&")) {
        int separator = item.indexOf('=');
        if (separator > 0) {
          parameters.put(
              decode(item.substring(0, separator)),
              decode(item.substring(separator + 1)));
        }
      }
    }
    // A link without type means tcp; the renaming gives later checks and outbound() a single
    // spelling for each transport.
    String value = parameters.getOrDefault("type", "tcp");
    if (value.equals("raw")) {
      value = "tcp";
    } else if (value.equals("splithttp")) {
      value = "xhttp";
    }
    transport = value;
    String security = parameters.get("security");
    webSocketTls = transport.equals("ws") && "tls".equals(security);
    // Only two combinations pass; for example type=ws with security=reality sets neither flag and
    // fails with the message shown to the user.
    boolean reality = "reality".equals(security)
        && Arrays.asList("tcp", "xhttp", "grpc").contains(transport);
    if (!webSocketTls && !reality) {
      throw new UnsupportedProfile(
          "VLESS: поддерживаются Reality (TCP, XHTTP, gRPC) и WebSocket + TLS");
    }
    if (!"none".equals(parameters.getOrDefault("encryption", "none"))) {
      throw new UnsupportedProfile("Этот вариант шифрования VLESS не поддерживается");
    }

    // sni falls back to the host, so it is empty only when the link sets sni= with no value, which
    // the check below rejects.
    sni = parameters.getOrDefault("sni", host);
    // Reality always gets a fingerprint, chrome when fp is missing or empty; for WebSocket an empty
    // value leaves the field out of tlsSettings.
    String fp = parameters.getOrDefault("fp", "");
    fingerprint = fp.isEmpty() && !webSocketTls ? "chrome" : fp;
    publicKey = parameters.getOrDefault("pbk", "");
    shortId = parameters.getOrDefault("sid", "");
    spider = parameters.getOrDefault("spx", "/");
    httpHost = parameters.getOrDefault("host", "");
    path = parameters.getOrDefault("path", "/");
    mode = parameters.getOrDefault("mode",
        transport.equals("grpc") ? "gun" : "auto");
    flow = parameters.getOrDefault("flow", "");
    serviceName = parameters.getOrDefault("serviceName", "");
    authority = parameters.getOrDefault("authority", "");
    // A flow is allowed only as xtls-rprx-vision over TCP, so any flow on WebSocket, XHTTP or gRPC
    // fails.
    if (sni.isEmpty() || (!flow.isEmpty()
        && (!transport.equals("tcp") || !flow.equals("xtls-rprx-vision")))) {
      throw new IllegalArgumentException();
    }

    if (webSocketTls) {
      // matches needs the whole value to be 0 or false, so 1 or true in either parameter refuses
      // the link.
      if (!parameters.getOrDefault("allowInsecure", "0").matches("0|false")
          || !parameters.getOrDefault("insecure", "0").matches("0|false")) {
        throw new UnsupportedProfile(
            "WebSocket + TLS требует проверки сертификата");
      }
      // path, host and sni are copied into the WebSocket and TLS settings, so control characters
      // and a path without a leading slash are refused.
      if (!path.startsWith("/") || containsControl(path)
          || containsControl(httpHost) || containsControl(sni)) {
        throw new IllegalArgumentException();
      }
      String alpn = parameters.getOrDefault("alpn", "");
      // Splitting with -1 keeps empty items; h2,http/1.1 passes but h2 alone fails, because
      // outbound() always advertises http/1.1 only.
      if (!alpn.isEmpty() && !Arrays.asList(alpn.split(",", -1))
          .contains("http/1.1")) {
        throw new UnsupportedProfile("WebSocket требует ALPN http/1.1");
      }
    } else {
      // The public key must be 43 URL-safe base64 characters, the unpadded length of 32 bytes. The
      // short id must be an even number of hex digits from 0 to 16, so ab12 passes and abc fails.
      if (!publicKey.matches("[A-Za-z0-9_-]{43}")
          || !shortId.matches("(?:[0-9a-fA-F]{2}){0,8}")) {
        throw new IllegalArgumentException();
      }
      if (transport.equals("xhttp")
          && !Arrays.asList("auto", "stream-one", "stream-up", "packet-up")
              .contains(mode)) {
        throw new IllegalArgumentException();
      }
      // gRPC needs a non-empty service name and mode gun or multi; an authority is optional but
      // limited to host-like characters.
      if (transport.equals("grpc")
          && (!serviceName.matches("[A-Za-z0-9_.-]{1,128}")
              || !Arrays.asList("gun", "multi").contains(mode)
              || (!authority.isEmpty()
                  && !authority.matches("[a-zA-Z0-9.:-]{1,253}")))) {
        throw new IllegalArgumentException();
      }
    }
  }

  private static boolean containsControl(String value) {
    for (int index = 0; index < value.length(); index++) {
      if (Character.isISOControl(value.charAt(index))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A Reality link with type=splithttp gives VLESS XHTTP Reality; Locale.ROOT keeps the
   * upper-casing independent of the device language.
   */
  public String label() {
    return webSocketTls ? "VLESS WebSocket + TLS"
        : "VLESS " + transport.toUpperCase(Locale.ROOT) + " Reality";
  }

  /**
   * Builds settings.vnext with one server and one user, plus streamSettings keyed by transport;
   * the tag is added later by the config builders.
   */
  public JSONObject outbound() throws JSONException {
    JSONObject stream = new JSONObject().put("network", transport);
    if (webSocketTls) {
      JSONObject tlsSettings = new JSONObject()
          .put("serverName", sni)
          .put("alpn", new JSONArray().put("http/1.1"));
      if (!fingerprint.isEmpty()) {
        tlsSettings.put("fingerprint", fingerprint);
      }
      JSONObject wsSettings = new JSONObject().put("path", path);
      if (!httpHost.isEmpty()) {
        wsSettings.put("host", httpHost);
      }
      stream.put("security", "tls")
          .put("tlsSettings", tlsSettings)
          .put("wsSettings", wsSettings);
    } else {
      // Every Reality field is written, including an empty shortId.
      JSONObject realitySettings = new JSONObject()
          .put("serverName", sni)
          .put("fingerprint", fingerprint)
          .put("publicKey", publicKey)
          .put("shortId", shortId)
          .put("spiderX", spider);
      stream.put("security", "reality").put("realitySettings", realitySettings);
      if (transport.equals("xhttp")) {
        stream.put("xhttpSettings", new JSONObject()
            .put("path", path)
            .put("mode", mode)
            .put("host", httpHost));
      }
      if (transport.equals("grpc")) {
        JSONObject grpcSettings = new JSONObject()
            .put("serviceName", serviceName)
            .put("multiMode", mode.equals("multi"));
        if (!authority.isEmpty()) {
          grpcSettings.put("authority", authority);
        }
        stream.put("grpcSettings", grpcSettings);
      }
    }

    JSONObject user = new JSONObject().put("id", id).put("encryption", "none");
    if (!flow.isEmpty()) {
      user.put("flow", flow);
    }
    JSONObject vnext = new JSONObject()
        .put("address", host)
        .put("port", port)
        .put("users", new JSONArray().put(user));
    return new JSONObject()
        .put("protocol", "vless")
        .put("settings", new JSONObject().put("vnext", new JSONArray().put(vnext)))
        .put("streamSettings", stream);
  }

  /**
   * Локальный вход принимает двух клиентов: трафик клиента vpn@ уходит
   * напрямую, остальной идёт через профиль.
   */
  static JSONObject config(String listen,
                           String gatewayId,
                           String directId,
                           JSONObject outbound,
                           String healthListen,
                           String healthAddress)
      throws JSONException {
    JSONObject settings = new JSONObject()
        .put("decryption", "none")
        .put("clients", new JSONArray()
            .put(new JSONObject()
                .put("id", gatewayId)
                .put("email", "profile@cylanex.invalid"))
            .put(new JSONObject()
                .put("id", directId)
                .put("email", "vpn@cylanex.invalid")));
    JSONObject inbound = new JSONObject()
        .put("listen", listen)
        .put("protocol", "vless")
        .put("settings", settings)
        .put("tag", "telegram");
    // Only the vpn@ client is routed to the freedom outbound; the other client's traffic matches
    // no rule and goes to the first outbound, which Xray uses by default.
    JSONObject rule = new JSONObject()
        .put("type", "field")
        .put("inboundTag", new JSONArray().put("telegram"))
        .put("user", new JSONArray().put("vpn@cylanex.invalid"))
        .put("outboundTag", "vpn");
    JSONArray inbounds = new JSONArray().put(inbound);
    // healthListen is read only when a health address is given.
    if (healthAddress != null) {
      inbounds.put(internalListener(
          healthListen, "health-local", healthAddress, 443));
    }
    // Order matters: the profile outbound must stay first to catch unrouted traffic, and put also
    // adds the tag to the caller's object.
    return new JSONObject()
        .put("log", new JSONObject().put("loglevel", "none"))
        .put("inbounds", inbounds)
        .put("outbounds",
            new JSONArray()
                .put(outbound.put("tag", "profile"))
                .put(new JSONObject().put("tag", "vpn").put("protocol", "freedom")))
        .put("routing", new JSONObject().put("rules", new JSONArray().put(rule)));
  }

  /** Добавляет в конфиг резервный профиль с отдельным локальным входом. */
  static void addRecovery(JSONObject config,
                          JSONObject outbound,
                          String listen,
                          String address)
      throws JSONException {
    // Throws JSONException if inbounds, outbounds or routing.rules is missing, as in a probe
    // config; the added rule sends the recovery listener's traffic to the recovery outbound.
    config.getJSONArray("inbounds").put(
        internalListener(listen, "recovery-local", address, 443));
    config.getJSONArray("outbounds").put(outbound.put("tag", "recovery"));
    config.getJSONObject("routing").getJSONArray("rules").put(new JSONObject()
        .put("type", "field")
        .put("inboundTag", new JSONArray().put("recovery-local"))
        .put("outboundTag", "recovery"));
  }

  /** Отдельный конфиг Xray для проверки профиля. */
  static JSONObject probeConfig(JSONObject outbound,
                                String listen,
                                String address)
      throws JSONException {
    if (address == null) {
      throw new IllegalArgumentException("Адрес проверки недоступен");
    }
    return new JSONObject()
        .put("log", new JSONObject().put("loglevel", "none"))
        .put("inbounds", new JSONArray()
            .put(internalListener(listen, "health-local", address, 443)))
        .put("outbounds", new JSONArray().put(outbound.put("tag", "profile")));
  }

  private static JSONObject internalListener(String listen,
                                             String tag,
                                             String address,
                                             int port)
      throws JSONException {
    // A dokodemo-door inbound forwards every TCP connection on listen to address on the given
    // port, which all three callers pass as 443.
    return new JSONObject()
        .put("listen", listen)
        .put("tag", tag)
        .put("protocol", "dokodemo-door")
        .put("settings", new JSONObject()
            .put("network", "tcp")
            .put("address", address)
            .put("port", port));
  }
}
