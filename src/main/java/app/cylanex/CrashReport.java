/*
 * As the Application class, loads endpoint settings, records the app version and keeps one crash
 * report in last-crash.txt in no-backup storage. A chained default handler writes a report for
 * uncaught JVM errors and then hands them on. On API 30 and later, a background thread reads the
 * process exit history for a recent native crash. connection() stores the current stage and
 * network type for later reports, and read() and remove() let other code show and clear the
 * report. The file methods are synchronized on the class.
 */
package app.cylanex;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashReport extends Application {
  private static final String NATIVE_SEEN = "native_crash_seen";
  /**
   * Volatile because connection() writes these on one thread while the crash handler may read them
   * on whichever thread failed; "—" stays until a real value is set.
   */
  private static volatile String version = "—", stage = "—", network = "—";
  @Override public void onCreate() {
    super.onCreate();
    Endpoints.initialize(this);
    try {
      version = Updates.version(this);
    } catch (Exception ignored) {}
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // The handler is installed only when a previous one exists, and the finally block always
    // forwards the error, so a failed write still lets the process end the usual way.
    if (previous != null) Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      try { write(this, report("Сбой Android-приложения", System.currentTimeMillis(), error)); }
      catch (Exception ignored) {} finally { previous.uncaughtException(thread, error); }
    });
    if (Build.VERSION.SDK_INT >= 30) new Thread(this::collectNative, "cylanex-crash-check").start();
  }

  static void connection(Context context, ConnectionStage value) {
    stage = value.label;
    try {
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      Network current = manager.getActiveNetwork();
      NetworkCapabilities capabilities = current == null ? null : manager.getNetworkCapabilities(current);
      // VPN is tested first, so a network reporting several transports gets the first match in the
      // order VPN, Wi-Fi, mobile.
      network = capabilities == null ? "Сеть недоступна"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Мобильная сеть" : "Другая сеть";
    } catch (Exception ignored) { network = "—"; }
  }

  // Records the most recent native crash of this process from the last week.
  private void collectNative() {
    if (Build.VERSION.SDK_INT < 30) return;
    try {
      ActivityManager activityManager = getSystemService(ActivityManager.class);
      long seen = Prefs.get(this).getLong(NATIVE_SEEN, 0);
      // Looks at up to 8 recent exit records for this package; the loop returns at the first
      // native crash of this process, so only the latest one is ever considered.
      for (ApplicationExitInfo info : activityManager.getHistoricalProcessExitReasons(null, 0, 8)) {
        if (info.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
        if (!getPackageName().equals(info.getProcessName())) continue;
        long timestamp = info.getTimestamp();
        // The window is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; saving the timestamp afterwards
        // stops the same crash being reported on every launch.
        if (timestamp > seen && timestamp >= System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000) {
          writeNativeIfNewer(this, timestamp);
          Prefs.get(this).edit().putLong(NATIVE_SEEN, timestamp).apply();
        }
        return;
      }
    } catch (Exception ignored) {}
  }
  private static synchronized void writeNativeIfNewer(Context context, long timestamp) throws Exception {
    // A report file modified at or after the crash time is kept, so an older native crash never
    // replaces a newer JVM report; a missing file gives lastModified 0 and is written.
    if (file(context).getBaseFile().lastModified() >= timestamp) return;
    write(context, report("Сбой нативной части", timestamp, null));
  }

  /**
   * Native reports (error null) carry only the version current at reading time and the crash time.
   * JVM reports add stage, network and up to 8 app.cylanex frames whose class and method names pass
   * both patterns; other frames are skipped and not counted.
   */
  private static String report(String kind, long time, Throwable error) {
    StringBuilder report = new StringBuilder("Волна · отчёт о сбое\n").append(kind).append('\n')
        .append(error == null ? "Версия при чтении отчёта: " : "Версия приложения: ").append(version)
        .append("\nAndroid API: ").append(Build.VERSION.SDK_INT)
        .append("\nВремя: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ROOT).format(new Date(time)));
    if (error == null) return report.toString();
    report.append("\nЭтап: ").append(stage).append("\nСеть: ").append(network);
    int count = 0;
      for (StackTraceElement line : error.getStackTrace()) {
        String className = line.getClassName(), method = line.getMethodName();
        if (!className.matches("app\\.cylanex\\.[A-Za-z0-9_.$]{1,120}") || !method.matches("[A-Za-z0-9_.$<>-]{1,100}")) continue;
        report.append('\n').append(className).append('.').append(method);
        if (line.getLineNumber() > 0) report.append(':').append(line.getLineNumber());
        if (++count == 8) break;
      }
    return report.toString();
  }
  private static AtomicFile file(Context context) { return new AtomicFile(new File(context.getNoBackupFilesDir(), "last-crash.txt")); }
  private static synchronized void write(Context context, String text) throws Exception {
    // AtomicFile writes a new copy and only replaces the old report on finishWrite; failWrite
    // drops the new copy, so the previous report survives a failed write.
    AtomicFile atomic = file(context); FileOutputStream output = atomic.startWrite();
    try { output.write(text.getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output); }
    catch (Exception error) { atomic.failWrite(output); throw error; }
  }
  static synchronized String read(Context context) {
    // Returns null when no report exists or it cannot be read.
    try { return new String(file(context).readFully(), StandardCharsets.UTF_8); } catch (Exception ignored) { return null; }
  }
  static synchronized void remove(Context context) { file(context).delete(); }
}
