/*
 * Listens on a fixed local port and passes each accepted socket to the current Route on a worker
 * pool. It tracks every open client socket together with its upstream, so that a route change or
 * shutdown can close them together. A daemon thread accepts connections and calls dispatch;
 * setRoute swaps the handler and drops all tracked clients, and close stops the listener and both
 * pools. Routes report progress through record, and only the newest accepted socket moves the step
 * that lastStep returns. forward copies client bytes upstream on the upload pool and copies remote
 * bytes back on the calling thread.
 */
package app.cylanex;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LocalProxy implements AutoCloseable {
    interface Route { void handle(Socket socket) throws Exception; }
    enum Step { WAITING, ACCEPTED, CREDENTIALS, REJECTED, AUTHENTICATED, UNSUPPORTED,
        ROUTING, FAILED, HANDSHAKE, FORWARDED }
    static final int INITIAL_BUFFER = 2048;

    private final ServerSocket server;
    private final ThreadPoolExecutor workers = pool("cylanex-local-client", 5);
    private final ThreadPoolExecutor uploads = pool("cylanex-local-upload", 1);
    /**
     * Maps each accepted socket to its upstream, which stays null until attachUpstream stores one;
     * reads and writes happen under this object's monitor.
     */
    private final Map<Socket, Closeable> clients = new HashMap<>();
    private volatile Route route;
    private boolean closed;
    private volatile boolean failed;
    /**
     * The only socket whose record calls may change step; null when no accepted connection is
     * current.
     */
    private Socket latest;
    private volatile Step step = Step.WAITING;

    LocalProxy(int port, Runnable listenerFailed) throws IOException {
        server = ListenerPort.bindExact(port);
        Thread thread = new Thread(() -> {
            // An IOException after close() sees a closed server and exits quietly; any other
            // accept failure sets failed, calls listenerFailed once and ends the loop, so no later
            // connections are accepted.
            while (true) {
                try {
                    if (server.isClosed()) return;
                    dispatch(server.accept());
                } catch (IOException e) {
                    if (server.isClosed()) return;
                    failed = true;
                    listenerFailed.run();
                    return;
                }
            }
        }, "cylanex-local-accept");
        thread.setDaemon(true); thread.start();
    }

    Step lastStep() { return step; }
    synchronized void record(Socket socket, Step next) {
        // Steps from older connections are dropped, so lastStep reflects only the newest client.
        if (latest == socket) step = next;
    }

    private static ThreadPoolExecutor pool(String name, int idleSeconds) {
        // With zero core threads and a SynchronousQueue nothing waits in a queue: each task starts
        // a new thread or reuses an idle one, and once 40 are busy execute throws
        // RejectedExecutionException; idle threads exit after idleSeconds.
        return new ThreadPoolExecutor(0, 40, idleSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name); thread.setDaemon(true); return thread;
        });
    }

    void upload(Runnable task) { uploads.execute(task); }
    /**
     * Reports false after a listener failure even if a route is still set.
     */
    boolean hasRoute() { return route != null && !failed; }
    boolean failed() { return failed; }
    int port() { return server.getLocalPort(); }

    synchronized void setRoute(Route next) {
        // Each tracked socket and its upstream is closed under the lock, so a handler's finally
        // block cannot remove entries while the loop iterates.
        route = next; latest = null; step = Step.WAITING;
        for (Map.Entry<Socket, Closeable> entry : clients.entrySet()) {
            close(entry.getKey());
            if (entry.getValue() != null) close(entry.getValue());
        }
        clients.clear();
    }

    synchronized boolean attachUpstream(Socket socket, Closeable upstream) {
        // A false result means the upstream was not stored, so setRoute and close will not close
        // it.
        if (closed || socket.isClosed() || !clients.containsKey(socket)) return false;
        clients.put(socket, upstream); return true;
    }

    private synchronized void dispatch(Socket socket) {
        // The route is read once, so this connection keeps the handler that was current when it
        // was accepted, even if setRoute runs later.
        Route current = route;
        if (closed || current == null) { close(socket); return; }
        try {
            socket.setTcpNoDelay(true); socket.setKeepAlive(true);
            // The socket is registered before its task is submitted, so a concurrent setRoute can
            // already close it.
            clients.put(socket, null);
            latest = socket; step = Step.ACCEPTED;
            workers.execute(() -> {
                try { current.handle(socket); } catch (Exception ignored) {
                } finally { close(socket); synchronized (this) {
                    clients.remove(socket);
                    if (latest == socket) latest = null;
                } }
            });
        } catch (IOException | RejectedExecutionException e) {
            // Reached when socket options fail or all 40 worker threads are busy.
            clients.remove(socket); latest = null; step = Step.FAILED; close(socket);
        }
    }

    /**
     * Blocks until the remote input ends or fails, then closes the client socket. The upload copy
     * calls uploadDone on client EOF and closes abort on an I/O error.
     */
    void forward(Socket socket, InputStream remoteInput, OutputStream remoteOutput,
                 Shutdown uploadDone, Closeable abort, Runnable uploaded,
                 Runnable downloaded) throws IOException {
        upload(() -> {
            try {
                copy(socket.getInputStream(), remoteOutput, uploaded);
                uploadDone.run();
            } catch (IOException e) {
                try { abort.close(); } catch (IOException ignored) {}
            }
        });
        try { copy(remoteInput, socket.getOutputStream(), downloaded); } finally { close(socket); }
    }

    interface Shutdown { void run() throws IOException; }

    static byte[] growBuffer(byte[] buffer, int read) {
        // Doubles only after a read filled the whole buffer, and stops at
        // NativeCrypto.BUFFER_BYTES: 2048 to 4096 to 8192 to 16384, then it stays at 16384.
        return read >= buffer.length && buffer.length < NativeCrypto.BUFFER_BYTES
                ? new byte[buffer.length * 2] : buffer;
    }

    private static void copy(InputStream input, OutputStream output, Runnable moved)
            throws IOException {
        byte[] buffer = new byte[INITIAL_BUFFER];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            // Runs once per non-empty chunk, after the write returns.
            moved.run();
            buffer = growBuffer(buffer, read);
        }
    }

    private static void close(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) {}
    }

    @Override
    public synchronized void close() {
        // Set first so a dispatch waiting on the monitor rejects its socket; closing the server
        // makes the accept thread see isClosed and exit without reporting a failure.
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        setRoute(null);
        workers.shutdownNow(); uploads.shutdownNow();
    }
}
