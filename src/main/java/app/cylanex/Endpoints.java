/*
 * Loads deployment.json from the assets into static fields: an HTTPS site origin, up to 64
 * standard hosts and up to 5 data-center hosts. The fields are assigned together only after every
 * check passes, so any invalid or oversized value leaves all three at their empty defaults.
 */
package app.cylanex;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Endpoints {
  private static String origin = "";
  private static String[] bases = new String[0];
  private static String[] centers = new String[0];
  static void initialize(Context context) {
    try (InputStream input = context.getAssets().open("deployment.json")) {
      byte[] bytes = new byte[16_384]; int length = 0;
      while (length < bytes.length) {
        int read = input.read(bytes, length, bytes.length - length);
        if (read < 0) break;
        length += read;
      }
      // The file must fit in 16,384 bytes; if one more byte can still be read, it is rejected.
      if (input.read() != -1) throw new IOException();
      JSONObject value = new JSONObject(new String(bytes, 0, length, StandardCharsets.UTF_8));
      URI site = URI.create(value.getString("site"));
      // The site must use https, have a host and carry no user info, query, fragment or path other
      // than "/".
      if (!"https".equals(site.getScheme()) || site.getHost() == null || site.getRawUserInfo() != null
          || site.getRawQuery() != null || site.getRawFragment() != null
          || (!site.getRawPath().isEmpty() && !"/".equals(site.getRawPath()))) return;
      String[] standard = hosts(value.getJSONArray("standard"), 64), known = hosts(value.getJSONArray("dc"), 5);
      origin = "https://" + site.getRawAuthority(); bases = standard; centers = known;
    } catch (Exception ignored) {}
  }
  private static String[] hosts(JSONArray values, int limit) throws Exception {
    if (values.length() > limit) throw new IOException();
    String[] result = new String[values.length()];
    for (int index = 0; index < result.length; index++) {
      String host = values.getString(index);
      // Each host must be at most 253 characters of letters, digits, dots and hyphens, and must
      // parse back as the exact host of an https URI.
      if (host.length() > 253 || !host.matches("[A-Za-z0-9.-]+") || !host.equals(URI.create("https://" + host).getHost())) throw new IOException();
      result[index] = host;
    }
    return result;
  }
  static String site() { return origin; }
  static boolean hasStandard() { return bases.length > 0; }
  /**
   * Returns a copy so callers cannot change the shared array.
   */
  static String[] standardBases() { return bases.clone(); }
  /**
   * Ids start at 1: id 1 gives centers[0], and zero, negative or too-large ids give null.
   */
  static String dataCenter(int id) { return id > 0 && id <= centers.length ? centers[id - 1] : null; }
}
