/*
 * Resolves a host name to one address string using a cache per network. Entries under 5 minutes
 * old are returned directly; otherwise one shared lookup per host runs on a small daemon pool, and
 * each caller waits at most 2 seconds. If the lookup fails, times out or is rejected, an entry
 * under 1 hour old is returned instead. clear() swaps in an empty cache, and lookups still running
 * keep writing only to the cache they started with.
 */
package app.cylanex;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Dns {
  private static final long FRESH = TimeUnit.MINUTES.toNanos(5), STALE = TimeUnit.HOURS.toNanos(1);
  private static final class Entry { final long created = System.nanoTime(); final String ip;
    Entry(String ip) { this.ip = ip; } }
  private static final class NetworkCache {
    final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, FutureTask<String>> resolving = new ConcurrentHashMap<>();
  }
  /**
   * Three threads and a queue of 12: with 3 lookups running and 12 waiting, a 16th is rejected.
   */
  private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 10, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(12), runnable -> { Thread thread = new Thread(runnable, "dns"); thread.setDaemon(true); return thread; });
  private static volatile NetworkCache cache = new NetworkCache();
  static { pool.allowCoreThreadTimeOut(true); }

  static void clear() { cache = new NetworkCache(); }

  static String resolve(String host, int deadlineMs) {
    if (host == null || host.isEmpty()) return null;
    boolean literal = true;
    // A host made only of digits and dots is taken as an IPv4 literal and returned without lookup
    // or caching.
    for (int i = 0; i < host.length(); i++) { char ch = host.charAt(i); if (ch != '.' && (ch < '0' || ch > '9')) { literal = false; break; } }
    if (literal) return host;
    // Reading the volatile field once keeps this whole call, including the task it may start, on
    // one cache even if clear() runs meanwhile.
    NetworkCache snapshot = cache;
    Entry old = snapshot.entries.get(host);
    long age = old == null ? Long.MAX_VALUE : System.nanoTime() - old.created;
    if (age < FRESH) return old.ip;
    FutureTask<String> current = snapshot.resolving.get(host);
    if (current == null) {
      FutureTask<String> task = new FutureTask<>(() -> {
        Entry fresh = snapshot.entries.get(host);
        // Checks again because another task may have stored a fresh entry between the caller's
        // check and this task running.
        if (fresh != null && System.nanoTime() - fresh.created < FRESH) return fresh.ip;
        InetAddress[] found = InetAddress.getAllByName(host);
        InetAddress selected = found[0];
        // Prefers the first IPv4 address and otherwise keeps the first address of any family.
        for (InetAddress candidate : found) if (candidate instanceof Inet4Address) { selected = candidate; break; }
        String resolved = selected.getHostAddress();
        snapshot.entries.put(host, new Entry(resolved));
        return resolved;
      }) { @Override protected void done() { snapshot.resolving.remove(host, this); } };
      // putIfAbsent lets callers racing for the same host share one task; a caller that loses
      // waits on the winner's task.
      current = snapshot.resolving.putIfAbsent(host, task);
      if (current == null) {
        // Cancelling a rejected task makes every waiter get CancellationException and fall back to
        // the stale entry.
        try { pool.execute(task); } catch (RejectedExecutionException rejected) { task.cancel(false); }
        current = task;
      }
    }
    // The wait is the smaller of 2,000 ms and deadlineMs; with no old entry, age is
    // Long.MAX_VALUE, so a failure returns null.
    try { return current.get(Math.min(2_000, deadlineMs), TimeUnit.MILLISECONDS); }
    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return null; }
    catch (ExecutionException | TimeoutException | CancellationException failed) { return age < STALE ? old.ip : null; }
  }
}
