/*
 * Runs a bundled Xray executable as a child process, feeds it a JSON config on stdin, and relays
 * SOCKS5 clients to it over a filesystem local socket. Each relayed connection carries a VLESS
 * header whose UUID picks the gateway or direct route. start and checkProfile go through launch,
 * which writes the config and polls until the gateway socket accepts connections, or until the
 * health socket appears when probing. The synchronized fields pendingSince and lastReceived are
 * shared by all forwarded connections and decide when a send or receive asks for invalidation.
 * stop kills the process and deletes every socket file, and launch calls it on any failure.
 */
package app.cylanex;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class XrayEngine {
  private static final long PROCESS_READY_TIMEOUT = 6_000;
  /**
   * Idle window used by received(): a receive after this long without one counts as opened by
   * demand.
   */
  private static final long IDLE_STALE_MS = 40_000;
  /**
   * Shared by all instances so socket file names differ between launches in one app process.
   */
  private static final AtomicInteger NEXT_INSTANCE = new AtomicInteger();

  /**
   * Volatile because the exit monitor thread compares it against its own process, while stop
   * clears it from other threads.
   */
  private volatile Process process;
  private volatile boolean ready;
  private File gateway;
  private File health;
  private File recovery;
  private UUID gatewayId;
  private UUID directId;
  /**
   * Zero means no send is waiting for a reply; otherwise it holds the elapsedRealtime of the first
   * unanswered send.
   */
  private long pendingSince;
  private long lastReceived;
  private String recoveryLink;

  boolean isRunning() {
    var p = process;
    return ready && p != null && p.isAlive();
  }

  void forward(
      LocalProxy proxy,
      Socket client,
      byte[] password,
      BooleanSupplier shouldUseDirect,
      Runnable requestInvalidation)
      throws IOException {
    // The 5 s timeout covers only the SOCKS handshake and header write; it is cleared once
    // relaying starts.
    client.setSoTimeout(5_000);
    var request = SocksRequest.authenticate(proxy, client, password);
    if (request == null) return;
    // try-with-resources closes the upstream socket on every exit, including the early returns
    // below.
    try (var upstream = openInternal(gateway, 0)) {
      if (!proxy.attachUpstream(client, upstream)) return;
      // The route is read once per connection; the callbacks below compare the current choice with
      // this value, so traffic from a connection whose route has since changed triggers nothing.
      var direct = shouldUseDirect.getAsBoolean();
      // The UUID chosen here is what selects the route inside Xray; the header goes out before the
      // success reply so no client data can precede it.
      request.writeVlessHeader(upstream.getOutputStream(), direct ? directId : gatewayId);
      request.reply(0);
      proxy.record(client, LocalProxy.Step.FORWARDED);
      client.setSoTimeout(0);
      // Skips the VLESS response header (version and addons) before the first read.
      FilterInputStream upstreamIn =
          new FilterInputStream(upstream.getInputStream()) {
            private boolean readHeader;

            private void readHeader() throws IOException {
              if (readHeader) return;
              var input = new DataInputStream(in);
              // The first byte must be 0 and the second gives an addon length to skip, so a header
              // of 0, 2, a, b consumes four bytes.
              if (input.readUnsignedByte() != 0) {
                throw new IOException("Неверная версия локального туннеля");
              }
              var addonsLength = input.readUnsignedByte();
              if (addonsLength != 0) input.readFully(new byte[addonsLength]);
              readHeader = true;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
              readHeader();
              return super.read(buffer, offset, length);
            }
          };
      proxy.forward(
          client,
          upstreamIn,
          upstream.getOutputStream(),
          upstream::shutdownOutput,
          upstream,
          () -> {
            // Invalidation is requested only when sent() opens a new pending period, that is when
            // no earlier send is still unanswered.
            if (shouldUseDirect.getAsBoolean() == direct && sent()) requestInvalidation.run();
          },
          () -> {
            if (shouldUseDirect.getAsBoolean() == direct && received()) requestInvalidation.run();
          });
    }
  }

  void start(
      Context context,
      JSONObject source,
      Profiles.Entry primary,
      BooleanSupplier stale,
      Runnable invalidate)
      throws Exception {
    if (primary != null
        && primary.link.regionMatches(true, 0, "vless://", 0, 8)
        && Endpoints.dataCenter(2) != null) {
      try {
        launch(context, source, stale, invalidate, false, primary.link);
        return;
      } catch (Exception error) {
        // Interruption or staleness is rethrown, since retrying would be pointless; any other
        // failure drops the recovery outbound and retries without it.
        if (error instanceof InterruptedException || stale.getAsBoolean()) throw error;
        recovery = null;
        recoveryLink = null;
      }
    }
    launch(context, source, stale, invalidate, false, null);
  }

  boolean checkProfile(Context context, JSONObject source, BooleanSupplier stale) throws Exception {
    if (Endpoints.dataCenter(2) == null || stale.getAsBoolean()) return false;
    // A probing launch returns the health socket; stop runs in finally whatever the probe result.
    try (var local = launch(context, source, stale, null, true, null)) {
      return !stale.getAsBoolean() && probeTelegram(local);
    } finally {
      stop();
    }
  }

  private LocalSocket launch(
      Context context,
      JSONObject source,
      BooleanSupplier stale,
      Runnable invalidate,
      boolean probing,
      String primaryLink)
      throws Exception {
    var binary = new File(context.getApplicationInfo().nativeLibraryDir, "libxray_exec.so");
    if (!binary.isFile())
      throw new IOException("В APK отсутствует libxray_exec.so (" + Build.SUPPORTED_ABIS[0] + ")");
    if (!binary.canExecute()) throw new IOException("Android не разрешает запуск встроенного Xray");
    // For example, pid 1234 on the third launch gives "x1234-3", so the gateway socket is
    // "x1234-3-s.sock".
    var token = "x" + android.os.Process.myPid() + "-" + NEXT_INSTANCE.incrementAndGet();
    // A probing launch leaves the gateway path, both UUIDs and the recovery outbound as they were;
    // any other launch drops an earlier recovery outbound until primaryLink sets a new one.
    if (!probing) {
      recovery = null;
      recoveryLink = null;
      gateway = new File(context.getNoBackupFilesDir(), token + "-s.sock");
      gatewayId = UUID.randomUUID();
      directId = UUID.randomUUID();
    }
    health = new File(context.getNoBackupFilesDir(), token + "-h.sock");
    var builder =
        new ProcessBuilder(
            binary.getAbsolutePath(), "run", "-format", "json", "-config", "stdin:");
    builder.directory(context.getNoBackupFilesDir());
    builder.redirectErrorStream(true);
    builder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
    try {
      if (stale.getAsBoolean()) throw new InterruptedIOException();
      var socks5 = Endpoints.dataCenter(2);
      var config =
          probing
              ? VlessProfile.probeConfig(source, health.getAbsolutePath(), socks5)
              : VlessProfile.config(
                  gateway.getAbsolutePath(),
                  gatewayId.toString(),
                  directId.toString(),
                  source,
                  health.getAbsolutePath(),
                  socks5);
      if (primaryLink != null) {
        recovery = new File(context.getNoBackupFilesDir(), token + "-r.sock");
        var outbound = ProxyProfile.parse(primaryLink).outbound;
        VlessProfile.addRecovery(config, outbound, recovery.getAbsolutePath(), socks5);
        recoveryLink = primaryLink;
      }
      var encoded = config.toString().getBytes(StandardCharsets.UTF_8);
      try {
        var launched = builder.start();
        process = launched;
        try (OutputStream input = launched.getOutputStream()) {
          // Closing stdin after the write ends the config that Xray reads from "stdin:".
          input.write(encoded);
        } finally {
          // The config bytes are zeroed here after the write, and again in the outer finally in
          // case start() throws first.
          Arrays.fill(encoded, (byte) 0);
        }
        var deadline = SystemClock.elapsedRealtime() + PROCESS_READY_TIMEOUT;
        // The delay grows by half each round, 6, 9, 13, 19, 28, 42, 63, 94, then stays capped at
        // 100 ms.
        var delay = 6L;
        while (!stale.getAsBoolean()) {
          if (!launched.isAlive())
            throw new IOException(
                "Xray завершился при запуске (код " + launched.exitValue() + "). "
                    + "Проверьте совместимость ключа и ядра");
          // A failed connect to a health socket that already exists is swallowed and retried on
          // the next round.
          if (probing && health.exists()) {
            try {
              return openInternal(health, 3_700);
            } catch (IOException ignored) {
            }
          }
          if (!probing && listenerReady(gateway) && launched.isAlive() && !stale.getAsBoolean()) {
            var monitor =
                new Thread(
                    () -> {
                      try {
                        launched.waitFor();
                        // The process == launched check keeps a process already replaced or
                        // cleared by stop() from triggering invalidation.
                        if (process == launched) invalidate.run();
                      } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                      }
                    },
                    "cylanex-xray-exit");
            monitor.setDaemon(true);
            monitor.start();
            ready = true;
            return null;
          }
          if (SystemClock.elapsedRealtime() >= deadline) break;
          Thread.sleep(delay);
          delay = Math.min(100, delay + (delay >> 1));
        }
        // Reached when the deadline passes or stale turns true.
        throw new IOException("Локальный SOCKS5 не запустился");
      } finally {
        Arrays.fill(encoded, (byte) 0);
      }
    } catch (Exception error) {
      // Any failure kills the process and deletes the socket files before the error propagates.
      stop();
      throw error;
    }
  }

  private static boolean listenerReady(File socket) {
    if (!socket.exists()) return false;
    // Readiness means a connect succeeds within 200 ms, not merely that the socket file exists.
    try (var ignored = openInternal(socket, 200)) {
      return true;
    } catch (IOException notReady) {
      return false;
    }
  }

  private synchronized boolean sent() {
    if (pendingSince != 0) return false;
    pendingSince = SystemClock.elapsedRealtime();
    return true;
  }

  private synchronized boolean received() {
    var now = SystemClock.elapsedRealtime();
    // If there was no prior receive, or one was pending, it counts as by demand. For example,
    // lastReceived 50 000 and now 95 000 give 45 000 ≥ 40 000, so this returns true.
    var openedByDemand = pendingSince != 0 || lastReceived == 0 || now - lastReceived >= IDLE_STALE_MS;
    pendingSince = 0;
    lastReceived = now;
    return openedByDemand;
  }

  synchronized Traffic traffic() {
    return new Traffic(lastReceived, pendingSince);
  }

  /**
   * Clears only if no newer send replaced the value the caller saw in traffic().
   */
  synchronized void clearPending(long expected) {
    if (pendingSince == expected) pendingSince = 0;
  }

  synchronized void resetTraffic() {
    pendingSince = 0;
    lastReceived = 0;
  }

  boolean probeTelegram() {
    return probeEndpoint(health);
  }

  boolean canProbePrimary(String primaryLink) {
    // Only valid when the running engine was launched with this exact primary link as its recovery
    // outbound.
    return isRunning() && recoveryLink != null && recoveryLink.equals(primaryLink);
  }

  boolean probePrimary() {
    return probeEndpoint(recovery);
  }

  private boolean probeEndpoint(File socket) {
    // recovery is null when the engine was launched without a primary link.
    if (socket == null) return false;
    try (var local = openInternal(socket, 3_700)) {
      return probeTelegram(local);
    } catch (IOException silent) {
      return false;
    }
  }

  private boolean probeTelegram(LocalSocket local) throws IOException {
    var probe = new TelegramProbe();
    // The probe writes the marker byte 0xef, then the request.
    local.getOutputStream().write(0xef);
    local.getOutputStream().write(probe.request());
    var input = new DataInputStream(local.getInputStream());
    var length = input.readUnsignedByte();
    // The reply is rejected unless its length byte lies in 10..126; a 40-byte answer is then read
    // in full.
    if (length < 10 || length >= 0x7f) return false;
    var answer = new byte[40];
    input.readFully(answer);
    return probe.accepts(answer);
  }

  private static LocalSocket openInternal(File socket, int timeout) throws IOException {
    var local = new LocalSocket();
    try {
      local.connect(
          new LocalSocketAddress(socket.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
      // The timeout applies to reads; 0, as used by forward, means reads never time out.
      local.setSoTimeout(timeout);
      return local;
    } catch (IOException error) {
      local.close();
      throw error;
    }
  }

  void stop() {
    // ready is cleared first so isRunning() turns false before shutdown begins.
    ready = false;
    var running = process;
    process = null;
    if (running == null) {
      delete(gateway, health, recovery);
      return;
    }
    try {
      running.destroy();
      // Polite termination gets 300 ms, then a forced kill gets up to 700 ms more.
      if (!running.waitFor(300, TimeUnit.MILLISECONDS)) {
        running.destroyForcibly();
        running.waitFor(700, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException error) {
      // When interrupted, the process is killed outright and the interrupt flag is restored for
      // the caller.
      running.destroyForcibly();
      Thread.currentThread().interrupt();
    } finally {
      delete(gateway, health, recovery);
    }
  }

  private static void delete(File... files) {
    for (var file : files) if (file != null) file.delete();
  }

  /**
   * Immutable snapshot of the two traffic timestamps, taken under the engine lock.
   */
  static final class Traffic {
    final long receivedAt;
    final long pendingSince;

    Traffic(long receivedAt, long pendingSince) {
      this.receivedAt = receivedAt;
      this.pendingSince = pendingSince;
    }
  }
}
