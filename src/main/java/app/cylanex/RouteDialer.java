/*
 * Opens a WebSocket to a data center by trying hosts named "kws" plus the route number plus a base
 * domain, over state tied to one network generation. open() drives the search and connect() makes
 * each attempt; each socket it hands out stays in a shared set until release() drops it, so
 * close() can abort whatever is still live. networkChanged() swaps in fresh state, and a caller
 * must pass the generation it started with or open() fails before any attempt.
 */
package app.cylanex;

import android.os.SystemClock;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// Поиск WebSocket-маршрута по standard kws-группе: сначала последний удачный
/// хост для DC, затем базы по кругу со случайного смещения. Неудачный хост
/// пропускается до истечения паузы повтора.
final class RouteDialer {

    /**
     * Upper bound for one host attempt; connect() uses the smaller of this and the time left
     * before the overall deadline.
     */
    private static final int DIRECT_ATTEMPT_MS = 2_200;
    private static final long FAILURE_COOLDOWN_MS = 30_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Replacing the whole object discards preferred hosts and cooldowns together when the network
     * changes.
     */
    private static final class Routes {
        final long generation;
        final Map<Integer, String> preferred = new ConcurrentHashMap<>();
        final Map<String, Long> retryAt = new ConcurrentHashMap<>();

        Routes(long generation) {
            this.generation = generation;
        }
    }

    private final String[] bases = Endpoints.standardBases();
    /**
     * Random start index so instances spread their first attempts over the bases; stays 0 when
     * there are none, which avoids nextInt(0).
     */
    private final int offset =
        bases.length == 0 ? 0 : RANDOM.nextInt(bases.length);
    private final Set<RawWebSocket> opened = ConcurrentHashMap.newKeySet();
    private volatile Routes routes;
    private volatile boolean closed;

    RouteDialer(long generation) {
        routes = new Routes(generation);
    }

    RawWebSocket open(int dc, int timeoutMs, long generation) throws Exception {
        Routes active = routes;
        // A mismatch means the caller's view of the network is outdated, so nothing is attempted.
        if (active.generation != generation) throw new IOException("Сеть изменилась");
        int route = dcNum(dc);
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;

        // Preferred hosts are keyed by the mapped route, so DC 203 and DC 2 share one entry.
        String preferred = active.preferred.get(route);
        if (preferred != null) {
            RawWebSocket ws = connect(active, preferred, route, deadline);
            if (ws != null) return ws;
        }
        // With 3 bases and offset 1 the order is bases[1], bases[2], bases[0]; the preferred host
        // is skipped here because it was already tried.
        for (int i = 0; i < bases.length; i++) {
            String host = "kws" + route + "." + bases[(offset + i) % bases.length];
            if (host.equals(preferred)) continue;
            RawWebSocket ws = connect(active, host, route, deadline);
            if (ws != null) return ws;
        }
        // Reached when every host was either in cooldown or failed.
        throw new IOException("Стандартный маршрут недоступен в текущей сети");
    }

    private RawWebSocket connect(Routes active, String host, int dc, long deadline)
        throws IOException {
        long now = SystemClock.elapsedRealtime();
        // These conditions end the whole search with an exception instead of moving on, so a stale
        // generation, close(), an interrupt or an expired deadline stops open() at once.
        if (active != routes || closed || Thread.currentThread().isInterrupted()
            || now >= deadline) {
            throw new IOException("Поиск маршрута завершён");
        }
        if (active.retryAt.getOrDefault(host, 0L) > now) return null;

        long remainingMs = deadline - now;
        RawWebSocket ws;
        try {
            // With 900 ms left the attempt gets 900 ms, otherwise 2,200; the cast cannot overflow
            // because the minimum never exceeds 2,200.
            ws = RawWebSocket.cloudflare80(host, (int) Math.min(DIRECT_ATTEMPT_MS, remainingMs));
        } catch (Exception dead) {
            // Any failure sets a 30 s cooldown, so later searches in this generation skip the
            // host.
            active.retryAt.put(host, now + FAILURE_COOLDOWN_MS);
            return null;
        }
        // The socket is added before the re-check, so if close() runs during the handshake either
        // close() aborts it from the set or the check below does.
        opened.add(ws);
        if (closed || active != routes) {
            release(ws);
            ws.abort();
            throw new IOException("Подключение остановлено");
        }
        active.retryAt.remove(host);
        active.preferred.put(dc, host);
        return ws;
    }

    void networkChanged(long generation) {
        Dns.clear();
        // Attempts still holding the old state see active != routes and stop.
        routes = new Routes(generation);
    }

    void release(RawWebSocket ws) {
        opened.remove(ws);
    }

    void close() {
        closed = true;
        for (RawWebSocket ws : opened) ws.abort();
        opened.clear();
    }

    static int dcNum(int dc) {
        // Route 203 uses the hosts of route 2; every other value passes through unchanged.
        if (dc == 203) return 2;
        return dc;
    }
}
