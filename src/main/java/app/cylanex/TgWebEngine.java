/*
 * Runs a local proxy for Telegram data-center connections. Each client is either piped straight to
 * its requested host over a bypass VPN network, or relayed through a WebSocket upstream from
 * RouteDialer with each direction re-encrypted. handleClient checks the SOCKS request and reads
 * the client's 64-byte handshake, then sends a fresh relay init upstream and hands both sockets to
 * bridge. Route readiness, generation, probing and traffic timestamps are shared under routeLock.
 * A result from an older generation is dropped, so a network change makes every older result
 * stale. start must run before probes or clients are handled.
 */
package app.cylanex;

import android.net.Network;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TgWebEngine {
    public interface OnRouteState {
        /**
         * Called while routeLock is held, so the listener runs inside that lock; detail is empty
         * when ready is true, and generation is the route generation the result belongs to.
         */
        void onRouteState(boolean ready, String detail, long generation);
    }

    /**
     * Starting size for every relay read buffer; LocalProxy.growBuffer may replace the buffer
     * after each read.
     */
    private static final int READ_BUFFER = 2048;
    /**
     * Size of both the client handshake and the relay init: bytes 56–59 carry the transport tag
     * and bytes 60–61 the dc number.
     */
    private static final int HANDSHAKE_LEN = 64;
    private static final SecureRandom RNG = new SecureRandom();

    private RouteOptions options;
    private Runnable firstTrafficListener;
    private OnRouteState routeStateListener;
    private ExecutorService executor;
    private RouteDialer dialer;
    /**
     * Volatile so the relay loops on other threads see stop() without taking a lock.
     */
    private volatile boolean running = false;
    private final Set<Socket> remoteSockets = ConcurrentHashMap.newKeySet();
    private final Object routeLock = new Object();
    /**
     * Incremented only by networkChanged; readiness updates and traffic records carry the
     * generation they started under and are ignored once it no longer matches.
     */
    private volatile long routeGeneration;
    /**
     * When false, neither probeRoute nor recordTraffic can mark the route ready.
     */
    private volatile boolean routeProbeAllowed = true;
    private volatile boolean routeReady = false;
    /**
     * Generation a probe is currently running for, or -1, so at most one probe per generation runs
     * at a time.
     */
    private long probingGeneration = -1;
    /**
     * elapsedRealtime of the last downlink write; 0 means no traffic since the last reset.
     */
    private volatile long lastTraffic;

    void setFirstTrafficListener(Runnable listener) {
        firstTrafficListener = listener;
    }

    public void setRouteStateListener(OnRouteState listener) {
        routeStateListener = listener;
    }

    /**
     * A second call while running returns without doing anything; the first probe is queued at the
     * end.
     */
    public synchronized void start(RouteOptions options) throws Exception {
        if (running) return;
        NativeCrypto.initialize();
        this.options = options;
        routeReady = false;
        dialer = new RouteDialer(routeGeneration);
        // No core threads plus a SynchronousQueue means at most three tasks run at once and a
        // fourth is rejected instead of queued; idle threads exit after 10 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 3,
                10L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "tg-route-probe");
            thread.setDaemon(true);
            return thread;
        });
        executor = pool;
        running = true;
        try {
            pool.execute(this::probeRoute);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * running is cleared first so the relay loops stop, then the dialer and direct sockets are
     * closed to unblock reads, then pool threads are interrupted; a null executor turns retryProbe
     * into a no-op.
     */
    public synchronized void stop() {
        running = false;
        routeReady = false;
        if (dialer != null) dialer.close();
        for (Socket socket : remoteSockets) closeQuiet(socket);
        remoteSockets.clear();
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    public boolean isRunning() { return running; }
    public boolean isRouteReady() { return routeReady; }
    long routeGeneration() { return routeGeneration; }
    void resetTraffic() { synchronized (routeLock) { lastTraffic = 0; } }
    long lastTraffic() { return lastTraffic; }

    /**
     * Does nothing when the pool is gone, and drops the probe silently when all three threads are
     * busy.
     */
    void retryProbe() {
        ExecutorService pool = executor;
        if (pool != null) {
            try {
                pool.execute(this::probeRoute);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * On success the route is marked ready for this generation; any failure, including the stop
     * check below, reports a route error for that generation and is rethrown.
     */
    private RawWebSocket openUpstream(int dc, int timeout, long generation)
            throws Exception {
        try {
            RawWebSocket socket = dialer.open(dc, timeout, generation);
            // A socket that finishes opening after stop() began is aborted rather than handed out.
            if (!running) {
                socket.abort();
                throw new IOException("Остановлено");
            }
            markRouteReady(generation);
            return socket;
        } catch (Exception exception) {
            markRouteError("Стандартный маршрут недоступен в текущей сети.",
                    generation);
            throw exception;
        }
    }

    /**
     * Skips when stopped, when probing is suspended, when a bypass VPN network is set, or when a
     * probe for this generation is already running. It opens and discards one test upstream, and
     * readiness is updated inside openUpstream.
     */
    public void probeRoute() {
        long generation;
        synchronized (routeLock) {
            if (!running || !routeProbeAllowed
                    || options.vpnNetwork.get() != null
                    || probingGeneration == routeGeneration) return;
            generation = routeGeneration;
            probingGeneration = generation;
        }
        RawWebSocket socket;
        try {
            socket = openUpstream(2, 10000, generation);
        } catch (Exception ignored) {
            synchronized (routeLock) {
                // Cleared only if it still holds this generation, so a probe started for a newer
                // generation is not marked finished.
                if (probingGeneration == generation) probingGeneration = -1;
            }
            return;
        } catch (Throwable error) {
            synchronized (routeLock) {
                if (probingGeneration == generation) probingGeneration = -1;
            }
            throw error;
        }
        if (socket != null) {
            socket.abort();
            RouteDialer current = dialer;
            if (current != null) current.release(socket);
        }
        synchronized (routeLock) {
            if (probingGeneration == generation) probingGeneration = -1;
        }
    }

    /**
     * Example: generation 4 becomes 5, so a bridge started under 4 no longer records traffic or
     * reports errors. Readiness and traffic are reset and the dialer is given the new generation,
     * and a probe is queued unless suspended.
     */
    void networkChanged(boolean suspendProbe) {
        synchronized (routeLock) {
            routeGeneration++;
            routeProbeAllowed = !suspendProbe;
            routeReady = false;
            lastTraffic = 0;
            RouteDialer current = dialer;
            if (current != null) current.networkChanged(routeGeneration);
        }
        if (!suspendProbe) retryProbe();
    }

    private void recordTraffic(long generation) {
        synchronized (routeLock) {
            if (!running || generation != routeGeneration) return;
            long now = SystemClock.elapsedRealtime();
            // Example: last traffic at 100000 and now at 150000 gives a gap of 50000, at least
            // 40000, so the first-traffic listener runs again; a 30000 gap only updates the
            // timestamp.
            boolean firstSession = lastTraffic == 0
                    || now - lastTraffic >= 40000;
            lastTraffic = now;
            // A working downlink proves the route even without a successful probe, unless probing
            // is suspended.
            if (!routeReady && routeProbeAllowed) markRouteReady(generation);
            if (firstSession) {
                Runnable listener = firstTrafficListener;
                if (listener != null) listener.run();
            }
        }
    }

    /**
     * Fires at most once per generation until networkChanged or markRouteError clears routeReady.
     */
    private void markRouteReady(long generation) {
        synchronized (routeLock) {
            if (!running || generation != routeGeneration || routeReady) return;
            routeReady = true;
            OnRouteState listener = routeStateListener;
            if (listener != null) listener.onRouteState(true, "", generation);
        }
    }

    /**
     * Repeats are not suppressed, so every failure in the current generation reaches the listener.
     */
    private void markRouteError(String detail, long generation) {
        synchronized (routeLock) {
            if (!running || generation != routeGeneration) return;
            routeReady = false;
            OnRouteState listener = routeStateListener;
            if (listener != null) {
                listener.onRouteState(false, detail, generation);
            }
        }
    }

    void handleClient(LocalProxy proxy, Socket socket, byte[] password) throws Exception {
        socket.setSoTimeout(5000);
        SocksRequest request = SocksRequest.authenticate(proxy, socket, password);
        if (request == null) return;
        // A zero dc means the host is not recognised; ports other than 443, 80 and 5222 are
        // refused as well.
        int dc = TelegramDc.identify(request.host());
        if (dc == 0
                || (request.port != 443 && request.port != 80 && request.port != 5222)) {
            proxy.record(socket, LocalProxy.Step.UNSUPPORTED);
            request.reply(2);
            return;
        }

        // Taken once so every result from this connection belongs to the network current at
        // request time.
        long generation = routeGeneration;
        Network bypass = options.vpnNetwork.get();
        if (bypass != null) {
            bridgeDirect(proxy, socket, request, bypass, generation);
            return;
        }
        socket.setSoTimeout(0);
        RawWebSocket upstream;
        try {
            // The upstream is opened with the absolute dc, while generateRelayInit below receives
            // the signed value.
            upstream = openUpstream(Math.abs(dc), 16000, generation);
        } catch (Exception exception) {
            proxy.record(socket, LocalProxy.Step.FAILED);
            request.reply(4);
            return;
        }
        byte[] handshake = new byte[HANDSHAKE_LEN];
        byte[] relayInit = null;
        try {
            request.reply(0);
            proxy.record(socket, LocalProxy.Step.HANDSHAKE);
            // The client has 7 seconds to send its whole 64-byte handshake; readFully throws on
            // timeout or early close.
            socket.setSoTimeout(7000);
            new DataInputStream(socket.getInputStream()).readFully(handshake);
            try (NativeCrypto.Stream inbound = NativeCrypto.handshakeStream(handshake, false)) {
                byte[] decrypted = inbound.update(handshake);
                // Little-endian tag from bytes 56–59; the top byte needs no mask because shifting
                // by 24 discards its sign extension.
                int protocol = (decrypted[56] & 255)
                        | ((decrypted[57] & 255) << 8)
                        | ((decrypted[58] & 255) << 16) | (decrypted[59] << 24);
                Arrays.fill(decrypted, (byte) 0);
                // Only abridged, intermediate and padded intermediate transports are relayed.
                if (protocol != 0xefefefef && protocol != 0xeeeeeeee
                        && protocol != 0xdddddddd) {
                    // Any other tag ends the connection through the finally block, which still
                    // releases the upstream.
                    return;
                }
                socket.setSoTimeout(0);
                relayInit = generateRelayInit(protocol, dc);
                try (NativeCrypto.Stream outbound = NativeCrypto.handshakeStream(handshake, true);
                        NativeCrypto.Stream relayEncrypt = NativeCrypto.handshakeStream(relayInit, false);
                        NativeCrypto.Stream relayDecrypt = NativeCrypto.handshakeStream(relayInit, true)) {
                    // Runs with relayEncrypt, the same stream bridge later uses for uplink data,
                    // before the init is sent.
                    NativeCrypto.encryptHandshakeTail(relayEncrypt, relayInit);
                    upstream.send(relayInit);
                    proxy.record(socket, LocalProxy.Step.FORWARDED);
                    Arrays.fill(handshake, (byte) 0);
                    Arrays.fill(relayInit, (byte) 0);
                    // Maps the four streams by direction: inbound decrypts client data, outbound
                    // encrypts toward the client, relayEncrypt and relayDecrypt face the upstream;
                    // all close when bridge returns.
                    CryptoContext context =
                            new CryptoContext(inbound, outbound, relayEncrypt, relayDecrypt);
                    TgWebMsgSplitter splitter = new TgWebMsgSplitter(protocol);
                    bridge(proxy, socket, upstream, context, splitter, generation);
                }
            }
        } finally {
            Arrays.fill(handshake, (byte) 0);
            if (relayInit != null) Arrays.fill(relayInit, (byte) 0);
            // Reached on every path, so the upstream is always aborted and released back to the
            // dialer.
            upstream.abort();
            dialer.release(upstream);
        }
    }

    /**
     * Binds a plain socket to the bypass network and connects to the requested host and port
     * within 4 seconds. Uplink runs on a proxy.upload task and downlink on this thread, and only
     * downlink counts as traffic. The socket is kept in remoteSockets so stop() can close it.
     */
    private void bridgeDirect(LocalProxy proxy, Socket client, SocksRequest request,
                              Network bypass, long generation) throws Exception {
        Socket remote = new Socket();
        remoteSockets.add(remote);
        try {
            bypass.bindSocket(remote);
            remote.connect(new InetSocketAddress(request.host(), request.port), 4000);
            remote.setTcpNoDelay(true);
            remote.setKeepAlive(true);
            request.reply(0);
            proxy.record(client, LocalProxy.Step.FORWARDED);
            client.setSoTimeout(0);
            proxy.upload(() -> {
                try {
                    pipe(client.getInputStream(), remote.getOutputStream(), false,
                            generation);
                } catch (IOException ignored) {
                } finally {
                    // Closing remote when uplink ends also ends the downlink read on the other
                    // thread.
                    closeQuiet(remote);
                }
            });
            pipe(remote.getInputStream(), client.getOutputStream(), true, generation);
        } finally {
            remoteSockets.remove(remote);
            closeQuiet(remote);
            closeQuiet(client);
        }
    }

    /**
     * Checks running only between reads; a blocked read is ended by closing one of the sockets.
     */
    private void pipe(InputStream input, OutputStream output,
                      boolean recordDownlink, long generation) throws IOException {
        byte[] buffer = new byte[READ_BUFFER];
        while (running) {
            int read = input.read(buffer);
            if (read == -1) break;
            output.write(buffer, 0, read);
            if (recordDownlink) recordTraffic(generation);
            buffer = LocalProxy.growBuffer(buffer, read);
        }
    }

    /**
     * Works without a running engine: a fresh dialer with generation 0 sends the relay init and a
     * TelegramProbe request to dc 2. It decrypts the reply until complete and returns whether it
     * is valid. Any exception or LinkageError, including a failed native initialize, gives false.
     */
    static boolean probeTelegram() {
        RouteDialer probeDialer;
        try {
            NativeCrypto.initialize();
            probeDialer = new RouteDialer(0);
        } catch (Exception | LinkageError exception) {
            return false;
        }
        byte[] relayInit = null;
        try {
            try {
                RawWebSocket socket = probeDialer.open(2, 6500, 0);
                socket.setReadDeadline(3700);
                relayInit = generateRelayInit(0xefefefef, 2);
                TelegramProbe probe = new TelegramProbe();
                try (NativeCrypto.Stream encrypt =
                                NativeCrypto.handshakeStream(relayInit, false);
                        NativeCrypto.Stream decrypt =
                                NativeCrypto.handshakeStream(relayInit, true)) {
                    NativeCrypto.encryptHandshakeTail(encrypt, relayInit);
                    socket.send(relayInit);
                    Arrays.fill(relayInit, (byte) 0);
                    relayInit = null;

                    socket.send(encrypt.update(probe.request()));
                    TelegramProbe.Reply reply = probe.reply();
                    // Each read is trimmed to what reply.remaining reports, so bytes beyond the
                    // reply are never decrypted or appended.
                    int limit = reply.remaining(Integer.MAX_VALUE);
                    byte[] chunk = new byte[limit];
                    while (!reply.complete()) {
                        int read = socket.read(chunk);
                        // A stream closed before the reply completes fails the probe.
                        if (read < 0) return false;
                        limit = reply.remaining(read);
                        byte[] encrypted = limit == chunk.length
                                ? chunk : Arrays.copyOf(chunk, limit);
                        byte[] plain = decrypt.update(encrypted);
                        reply.append(plain, plain.length);
                    }
                    return reply.valid();
                }
            } finally {
                // relayInit is nulled once wiped, so this only runs when an earlier step failed.
                if (relayInit != null) Arrays.fill(relayInit, (byte) 0);
                probeDialer.close();
            }
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Downlink runs on the calling thread and uplink on a FutureTask passed to proxy.upload.
     * Whichever side ends first sets stop and aborts the upstream, and the other then ends too.
     * Only the first stopReason is kept; it is ignored once the client has closed, because a
     * client hang-up is not a route failure.
     */
    private void bridge(LocalProxy proxy, Socket client, RawWebSocket upstream,
                        CryptoContext context, TgWebMsgSplitter splitter,
                        long generation) {
        AtomicBoolean stop = new AtomicBoolean(false);
        AtomicBoolean clientClosed = new AtomicBoolean(false);
        AtomicReference<String> stopReason = new AtomicReference<>(null);
        InputStream clientIn;
        OutputStream clientOut;
        try {
            clientIn = client.getInputStream();
            clientOut = client.getOutputStream();
        } catch (IOException exception) {
            return;
        }
        FutureTask<Void> upload = new FutureTask<>(() -> {
            byte[] clientBuffer = new byte[READ_BUFFER];
            byte[] telegramBuffer = null;
            TgWebMsgSplitter.Sink sink = upstream::writeFragment;
            try {
                int read;
                while (!stop.get()) {
                    try {
                        read = clientIn.read(clientBuffer);
                    } catch (IOException exception) {
                        clientClosed.set(true);
                        break;
                    }
                    // A read of 0 is also treated as the client closing.
                    if (read <= 0) {
                        clientClosed.set(true);
                        break;
                    }
                    // The plaintext buffer is kept between reads and only handed over when needed.
                    byte[] plaintext = null;
                    // Example: a 300-byte read needs highestOneBit(299) << 1 = 512 bytes, and a
                    // 200-byte read gets the 256 minimum; the old buffer is wiped before it is
                    // replaced.
                    if (splitter.needsPlaintext(read)) {
                        if (telegramBuffer == null || telegramBuffer.length < read) {
                            if (telegramBuffer != null) {
                                Arrays.fill(telegramBuffer, (byte) 0);
                            }
                            telegramBuffer =
                                    new byte[Math.max(256, Integer.highestOneBit(read - 1) << 1)];
                        }
                        plaintext = telegramBuffer;
                    }
                    // Decrypts the client bytes and re-encrypts them for the upstream in place,
                    // also filling plaintext when one is passed.
                    NativeCrypto.transcodeBuffer(context.clientDecrypt,
                            context.telegramEncrypt, clientBuffer, read, plaintext);
                    splitter.split(clientBuffer, plaintext, read, sink);
                    upstream.flush();
                    clientBuffer = LocalProxy.growBuffer(clientBuffer, read);
                }
                // Bytes still held by the splitter are sent only when the client closed cleanly
                // and download had not stopped the session.
                if (clientClosed.get() && !stop.get()) {
                    splitter.finish(sink);
                    upstream.flush();
                }
            } catch (Exception exception) {
                if (!clientClosed.get()) {
                    stopReason.compareAndSet(null, "WebSocket send failed: "
                            + safeMessage(exception));
                }
            } finally {
                if (telegramBuffer != null) Arrays.fill(telegramBuffer, (byte) 0);
                // Setting stop and aborting the upstream unblocks download's read.
                stop.set(true);
                upstream.abort();
            }
            return null;
        });
        proxy.upload(upload);
        Runnable download = () -> {
            try {
                byte[] telegramBuffer = new byte[READ_BUFFER];
                while (!stop.get()) {
                    int read = upstream.read(telegramBuffer);
                    if (read < 0) {
                        if (!clientClosed.get()) {
                            stopReason.compareAndSet(null, "WebSocket closed");
                        }
                        break;
                    }
                    NativeCrypto.transcodeBuffer(context.telegramDecrypt,
                            context.clientEncrypt, telegramBuffer, read, null);
                    clientOut.write(telegramBuffer, 0, read);
                    recordTraffic(generation);
                    telegramBuffer = LocalProxy.growBuffer(telegramBuffer, read);
                }
            } catch (Exception exception) {
                if (!clientClosed.get()) {
                    stopReason.compareAndSet(null, "WebSocket receive failed: "
                            + safeMessage(exception));
                }
            } finally {
                stop.set(true);
                // Closing the client unblocks upload's read so that task ends too.
                closeQuiet(client);
                upstream.abort();
            }
        };
        boolean interrupted = false;
        try {
            download.run();
        } finally {
            closeQuiet(client);
            upstream.abort();
            // Waits for the upload task even if interrupted; the interrupt is restored afterwards,
            // and a failure inside the task is rethrown as IllegalStateException.
            while (true) {
                try {
                    upload.get();
                    break;
                } catch (InterruptedException exception) {
                    interrupted = true;
                } catch (ExecutionException exception) {
                    if (interrupted) Thread.currentThread().interrupt();
                    throw new IllegalStateException(exception.getCause());
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        String reason = stopReason.get();
        // Reported only while the engine runs and the client did not close first.
        if (reason != null && running && !clientClosed.get()) {
            markRouteError(reason, generation);
        }
    }

    /**
     * Rejects fewer than 8 bytes, a first byte of 239, zero bytes 4–7, or a first word equal to a
     * listed transport tag or HTTP/TLS prefix. Example: a random init starting with 239 is
     * rejected and generateRelayInit draws again.
     */
    static boolean validRelayPrefix(byte[] value) {
        if (value.length < 8
                || (value[0] & 255) == 239
                || ((value[4] | value[5] | value[6] | value[7]) == 0)) {
            return false;
        }
        int first = (value[0] << 24) | ((value[1] & 255) << 16)
                | ((value[2] & 255) << 8) | (value[3] & 255);
        switch (first) {
            case 0xdddddddd: // padded intermediate
            case 0xeeeeeeee: // intermediate
            case 0x16030102: // TLS handshake record
            case 0x47455420: // "GET "
            case 0x48454144: // "HEAD"
            case 0x4f505449: // "OPTI"
            case 0x504f5354: // "POST"
                return false;
            default:
                return true;
        }
    }

    /**
     * Random bytes are redrawn until validRelayPrefix accepts them. The tag is then written
     * little-endian into 56–59 and the dc as 16 bits into 60–61. Example: dc -2 gives bytes 0xFE
     * and 0xFF.
     */
    private static byte[] generateRelayInit(int protocol, int dc) {
        byte[] init = new byte[HANDSHAKE_LEN];
        do {
            RNG.nextBytes(init);
        } while (!validRelayPrefix(init));
        for (int index = 0; index < 4; index++) {
            init[56 + index] = (byte) (protocol >>> (index * 8));
        }
        init[60] = (byte) dc;
        init[61] = (byte) (dc >>> 8);
        return init;
    }

    private static final class CryptoContext {
        final NativeCrypto.Stream clientDecrypt;
        final NativeCrypto.Stream clientEncrypt;
        final NativeCrypto.Stream telegramEncrypt;
        final NativeCrypto.Stream telegramDecrypt;

        CryptoContext(NativeCrypto.Stream clientDecrypt,
                      NativeCrypto.Stream clientEncrypt,
                      NativeCrypto.Stream telegramEncrypt,
                      NativeCrypto.Stream telegramDecrypt) {
            this.clientDecrypt = clientDecrypt;
            this.clientEncrypt = clientEncrypt;
            this.telegramEncrypt = telegramEncrypt;
            this.telegramDecrypt = telegramDecrypt;
        }
    }

    private static void closeQuiet(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: an exception with a null or blank message yields its simple class name.
     */
    private static String safeMessage(Throwable error) {
        if (error == null) return "unknown";
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = error.getClass().getSimpleName();
        }
        return message;
    }
}
