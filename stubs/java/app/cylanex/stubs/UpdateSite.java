/*
 * Stand-in for the update site (deployment.json's "site", https://example-app.example.com, which
 * stubs/hosts points at 127.0.0.3): an HTTPS server of static files on port 443, with a
 * certificate made at run time for that name and trusted by this JVM's HttpsURLConnection. It
 * also plays the developer's release tooling: the app's signing key (made at run time, keytool),
 * signatures with a purpose as Updates checks them, and a release APK packed by aapt and signed by
 * jarsigner. installedCertificate() is what Android would report as the installed app's signer.
 */
package app.cylanex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateSite {
    public static final String ADDRESS = "127.0.0.3", NAME = "example-app.example.com";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static UpdateSite running;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final File directory;
    private final KeyStore appKey;

    private UpdateSite(File directory) throws Exception {
        this.directory = directory;
        KeyStore siteKey = keyStore("site", "EC", "dns:" + NAME);
        appKey = keyStore("app", "RSA", null);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(siteKey, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(siteKey);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) output.write(body);
            }
        });
        https.start();
    }

    /** The running site, started on first use. */
    public static synchronized UpdateSite start() throws Exception {
        if (running == null) running = new UpdateSite(Files.createTempDirectory("update-site").toFile());
        return running;
    }

    /** Serves data at path (for example /updates/stable/release.json) from now on. */
    public void publish(String path, byte[] data) {
        files.put(path, data);
    }

    /** The DER certificate of the app's signing key. */
    public byte[] installedCertificate() throws Exception {
        return appKey.getCertificate("app").getEncoded();
    }

    /** A signature of data for purpose, made the way Updates verifies it. */
    public byte[] sign(String purpose, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) appKey.getKey("app", PASSWORD));
        signer.update((purpose + '\0').getBytes(StandardCharsets.UTF_8));
        signer.update(data);
        return signer.sign();
    }

    /** An APK of package app.cylanex with this version, signed with the app's key. */
    public byte[] apk(long versionCode, String versionName) throws Exception {
        File manifest = new File(directory, "AndroidManifest.xml");
        File apk = new File(directory, "cylanex-" + versionName + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"app.cylanex\"><application/></manifest>");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code",
                String.valueOf(versionCode), "--version-name", versionName, "-F", apk.getPath());
        run(tool("jarsigner"), "-keystore", new File(directory, "app.p12").getPath(), "-storepass",
                new String(PASSWORD), apk.getPath(), "app");
        return Files.readAllBytes(apk.toPath());
    }

    private KeyStore keyStore(String alias, String algorithm, String names) throws Exception {
        File file = new File(directory, alias + ".p12");
        List<String> command = new ArrayList<>(List.of(tool("keytool"), "-genkeypair", "-alias",
                alias, "-keyalg", algorithm, "-dname", "CN=" + (names == null ? "Cylanex" : NAME),
                "-validity", "30", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD)));
        if (names != null) command.addAll(List.of("-ext", "san=" + names));
        run(command.toArray(new String[0]));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(file)) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    private static String tool(String name) {
        return System.getProperty("java.home") + "/bin/" + name;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }
}
