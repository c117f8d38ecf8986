/*
 * The host's part that Android itself plays on a phone, for the start example and the tests: the
 * device keystore, the app's native library directory holding the Xray executable (an executable
 * script that starts XrayStandIn in a JVM of its own, with this run's class path and names), and
 * the stand-in data centers on the loopback address that stubs/hosts gives Telegram's names, and
 * the update site with the app's signing certificate as the installed app's signer.
 */
package app.cylanex.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

public final class Host {
    public static final String DATA_CENTERS = "127.0.0.2";
    private static TelegramStandIn telegram;

    private Host() {}

    public static void prepare(Context context) throws Exception {
        DeviceKeyStore.install();
        installXray(context);
        startTelegram();
        PackageInfo installed = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(
                new Signature[] {new Signature(UpdateSite.start().installedCertificate())});
    }

    public static synchronized void startTelegram() throws IOException {
        if (telegram == null) telegram = TelegramStandIn.start(DATA_CENTERS);
    }

    public static synchronized void stopTelegram() throws IOException {
        if (telegram != null) telegram.close();
        telegram = null;
    }

    private static void installXray(Context context) throws IOException {
        File directory = new File(context.getCacheDir().getParentFile(), "lib");
        File binary = new File(directory, "libxray_exec.so");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No lib directory");
        String hosts = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
        Files.write(binary.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java'"
                + " '-Djdk.net.hosts.file=" + new File(hosts).getAbsolutePath() + "'"
                + " -cp '" + System.getProperty("java.class.path") + "'"
                + " " + XrayStandIn.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        if (!binary.setExecutable(true)) throw new IOException("Cannot mark Xray executable");
        context.getApplicationInfo().nativeLibraryDir = directory.getAbsolutePath();
    }
}
