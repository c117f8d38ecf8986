package app.cylanex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class LinkService extends Service {
    /**
     * Intent actions: STOP halts the service in onStartCommand, and RESTART forces the engine to
     * close and start again.
     */
    public static final String STOP = "app.cylanex.STOP";
    public static final String RESTART = "app.cylanex.RESTART";
    /**
     * Set on the notification's "open Telegram" PendingIntent, which targets WidgetEntry.
     */
    static final String OPEN_TELEGRAM = "app.cylanex.OPEN_PROXY";
    static final String WIDGET = "app.cylanex.WIDGET";
    /**
     * Traffic received within this window counts as recent and keeps the stage at ACTIVE.
     */
    private static final long TRAFFIC_ACTIVE_MS = 40_000L;
    /**
     * A reply that has been pending this long triggers one route check; it is also the coalescing
     * delay for traffic updates while the screen is off.
     */
    private static final long STALL_MS = 9_000L;

    /**
     * Starting delay between primary probes while a backup runs; probePrimary raises it by 5 up to
     * 20 minutes.
     */
    private static final int RECOVERY_MINUTES = 5;
    /**
     * A copy-on-write set lets signal iterate while listeners are added or removed, and adding the
     * same Runnable twice keeps a single entry.
     */
    private static final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * One worker with an unbounded queue, so probes run one after another and blocking network
     * checks never hold up `serial`.
     */
    private static final ThreadPoolExecutor probes = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    static {
        // Lets the single worker exit after 10 idle seconds instead of living for the whole
        // process.
        probes.allowCoreThreadTimeOut(true);
    }

    // Runtime operations and traffic-counter changes are serialized here.
    private static final ScheduledThreadPoolExecutor serial =
            new ScheduledThreadPoolExecutor(1);

    static {
        // Cancelled monitor, retry and recovery tasks leave the queue at once instead of waiting
        // there until their delay expires.
        serial.setRemoveOnCancelPolicy(true);
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Runs every listener on the calling thread, which may be `serial` or the main thread.
     */
    private static void signal() {
        for (Runnable listener : listeners) listener.run();
    }

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance;
     * rotatePassword and profilesChanged reach the service through it.
     */
    public static volatile LinkService live;

    /**
     * True while startEngine runs, which makes refreshStage report STARTING and keeps
     * onStartCommand from starting a second engine.
     */
    public volatile boolean starting;
    /**
     * Mirrors directNetwork != null: while the default network is a VPN and "sleep_vpn" is on,
     * route checks are suspended.
     */
    public volatile boolean paused;
    /**
     * An empty string means no error; refreshStage shows ERROR whenever it is non-empty and the
     * service is not starting.
     */
    public volatile String error = "";
    volatile ConnectionStage stage = ConnectionStage.STARTING;

    private volatile TgWebEngine standard;
    private volatile XrayEngine xray;
    private volatile LocalProxy local;
    private volatile Profiles.Entry activeProfile;
    /**
     * Ids of profiles already abandoned in this failure run, skipped by canTry; cleared once the
     * route is healthy again or the network, preferences or selection change.
     */
    private final Set<String> failedFallback = new LinkedHashSet<>();
    private ScheduledFuture<?> recoveryTask;
    private ScheduledFuture<?> rotationTask;
    /**
     * Bumped on every change of default network or of its VPN flag; probes capture it and discard
     * their results if it has moved.
     */
    private volatile long networkGeneration;
    private volatile boolean backupActive;
    private volatile boolean fallbackConfigured;
    private volatile boolean telegramConfigured;
    /**
     * directNetwork is defaultNetwork while that network is a VPN and "sleep_vpn" is enabled, and
     * null otherwise.
     */
    private volatile Network defaultNetwork;
    private volatile boolean defaultIsVpn;
    private volatile Network directNetwork;
    private SharedPreferences.OnSharedPreferenceChangeListener preferences;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile ScheduledFuture<?> monitorTask;
    private ScheduledFuture<?> trafficTask;
    private ScheduledFuture<?> retryTask;
    private ScheduledFuture<?> engineRetryTask;
    private XrayEngine checkingXray;
    /**
     * Bumped by closeEngine and when backup mode ends, so that an in-flight primary probe is
     * treated as stale.
     */
    private volatile long selectionGeneration;
    /**
     * The XrayEngine's pendingSince for a request that has no reply yet, or 0; checkedStall allows
     * only one stall check per value.
     */
    private long awaitingReply;
    /**
     * elapsedRealtime of the last reply seen from the XrayEngine; observeTraffic only moves it
     * forward.
     */
    private long lastTraffic;
    private boolean checkedStall;

    /**
     * Consecutive failed checks or starts; reaching 2 switches to a reserve profile.
     */
    private int failures;
    /**
     * True while a primary probe is queued or running, so probePrimary and scheduleRecovery do not
     * stack probes.
     */
    private boolean recoveryRunning;
    private int recoveryDelay = RECOVERY_MINUTES;
    private volatile boolean screenInteractive;
    private volatile boolean destroyed;
    private volatile boolean halted;
    /**
     * Guards trafficTask, because queueTrafficUpdate is called from the proxy route callback as
     * well as from `serial`.
     */
    private final Object trafficLock = new Object();
    /**
     * Keeps screenInteractive current and re-runs watchTraffic on `serial`, since both the wake
     * schedule and stage refreshes depend on the screen state.
     */
    private final BroadcastReceiver screenChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            screenInteractive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            if (!destroyed) serial.execute(() -> watchTraffic());
        }
    };
    private final android.os.Handler main =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Holds the notification text plus the running flag of the last notify call, not just the
     * text.
     */
    private String lastNotification = "";

    String telegramLink(String secret) {
        LocalProxy proxy = local;
        if (proxy == null || !isRunning()) {
            throw new IllegalStateException("Сначала запустите подключение");
        }
        return "tg://socks?server=127.0.0.1&port=" + proxy.port() + "&user=cylanex&pass=" + secret;
    }

    /**
     * Copies the volatile fields into locals, so that a closeEngine on `serial` cannot null them
     * between the check and the call.
     */
    public boolean isRunning() {
        TgWebEngine web = standard;
        XrayEngine engine = xray;
        LocalProxy proxy = local;
        return !destroyed && !halted && proxy != null && proxy.hasRoute()
                && ((web != null && web.isRunning()) || (engine != null && engine.isRunning()));
    }

    /**
     * The standard engine also needs a ready route unless paused; a running XrayEngine alone
     * counts as ready.
     */
    public boolean isReady() {
        TgWebEngine web = standard;
        return isRunning() && (web == null || paused || web.isRouteReady());
    }

    /**
     * Binds the new port before closing the old proxy, so a bind failure leaves the current proxy
     * in place and reports false. The same port reports true without rebinding.
     */
    void changePort(int port, java.util.function.Consumer<Boolean> result) {
        serial.execute(() -> {
            LocalProxy current = local;
            try {
                if (destroyed || halted) {
                    resultOnMain(result, false);
                    return;
                }
                if (current != null && current.port() == port) {
                    resultOnMain(result, true);
                    return;
                }
                local = bindLocal(port);
                if (current != null) current.close();
                attachRoute();
                // Telegram was confirmed for the old port, so confirmation is cleared and traffic
                // history reset; the stage falls back to WAITING until traffic arrives on the new
                // port.
                telegramConfigured = false;
                Prefs.get(this).edit().remove("telegram_confirmed_port").apply();
                awaitingReply = 0;
                lastTraffic = 0;
                checkedStall = false;
                TgWebEngine web = standard;
                if (web != null) web.resetTraffic();
                XrayEngine engine = xray;
                if (engine != null) engine.resetTraffic();
                refreshStage();
                watchTraffic();
                notifyState();
                resultOnMain(result, true);
            } catch (IOException e) {
                resultOnMain(result, false);
            }
        });
    }

    /**
     * Rotates the stored secret on `serial`; when a live service exists, attachRoute re-reads
     * Prefs.socksPassword, so new client connections check the new password. The result goes to
     * the main thread whether or not rotation happened.
     */
    static void rotatePassword(Context context,
                               java.util.function.Consumer<Boolean> result) {
        Context app = context.getApplicationContext();
        serial.execute(() -> {
            boolean rotated = Prefs.rotateSecret(app);
            LinkService service = live;
            if (rotated && service != null && !service.destroyed) {
                service.attachRoute();
                service.telegramConfigured = false;
                service.awaitingReply = 0;
                service.lastTraffic = 0;
                service.checkedStall = false;
                if (service.standard != null) service.standard.resetTraffic();
                if (service.xray != null) service.xray.resetTraffic();
                service.refreshStage();
                service.notifyState();
            }
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> result.accept(rotated));
        });
    }

    private void resultOnMain(java.util.function.Consumer<Boolean> result, boolean value) {
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> result.accept(value));
    }

    /**
     * Creates the proxy on preferredPort and stores the port it reports. Its failure callback runs
     * on `serial` and stops the service only if this proxy is still the current one and reports
     * failed().
     */
    private LocalProxy bindLocal(int preferredPort) throws IOException {
        LocalProxy proxy = new LocalProxy(preferredPort,
                () -> serial.execute(() -> {
                    if (!destroyed && !halted && local != null && local.failed()) {
                        LocalProxy failed = local;
                        local = null;
                        if (failed != null) failed.close();
                        stopWithError("Локальный прокси остановился.");
                    }
                }));
        Prefs.get(this).edit().putInt("local_proxy_port", proxy.port()).apply();
        // Telegram counts as configured only if the port it was last confirmed on equals this
        // port.
        telegramConfigured = Prefs.get(this)
                .getInt("telegram_confirmed_port", -1) == proxy.port();
        return proxy;
    }

    /**
     * Reads the SOCKS password once per attach, so later rotations need another attachRoute. A
     * running standard engine takes precedence over Xray, and with neither running the route is
     * cleared.
     */
    private void attachRoute() {
        LocalProxy proxy = local;
        if (proxy == null) return;
        TgWebEngine web = standard;
        XrayEngine engine = xray;
        byte[] socksPassword = Prefs.socksPassword(this)
                .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (web != null && web.isRunning()) {
            proxy.setRoute(client -> web.handleClient(proxy, client,
                    socksPassword));
        } else if (engine != null && engine.isRunning()) {
            // Xray forwarding gets a live view of whether a direct network exists, and a callback
            // that queues a traffic check after a healthy connection.
            proxy.setRoute(client -> engine.forward(proxy, client, socksPassword,
                    () -> directNetwork != null, this::queueTrafficUpdate));
        } else {
            proxy.setRoute(null);
        }
    }

    Profiles.Entry activeProfile() { return activeProfile; }
    boolean isBackupActive() { return backupActive; }

    // The standard engine keeps its own traffic timestamp.
    private long lastTrafficTime() {
        TgWebEngine web = standard;
        // Falls back to the Xray-side lastTraffic when no standard engine exists.
        return web == null ? lastTraffic : web.lastTraffic();
    }

    /**
     * For example, last = 100 000 ms and now = 130 000 ms gives 30 s < 40 s, so true; at 140 000
     * ms it is false. A value of 0 means no traffic yet.
     */
    private boolean recentTraffic() {
        long last = lastTrafficTime();
        return last != 0
                && SystemClock.elapsedRealtime() - last < TRAFFIC_ACTIVE_MS;
    }

    /**
     * Called for healthy routed connections. At most one trafficTask is pending, so a burst of
     * connections leads to a single watchTraffic after 2 s with the screen on, or 9 s with it off.
     */
    private void queueTrafficUpdate() {
        // Once Telegram is confirmed without a pending fallback check, skip
        // updates while the screen is off or an active-state monitor is pending.
        if (telegramConfigured && (!fallbackConfigured || directNetwork != null)) {
            if (!screenInteractive) return;
            var backgroundTask = monitorTask;
            if (stage == ConnectionStage.ACTIVE
                    && backgroundTask != null && !backgroundTask.isDone()) {
                return;
            }
        }
        synchronized (trafficLock) {
            if (destroyed || halted || trafficTask != null) return;
            // Coalesce bursts instead of waking the monitor for every accepted
            // proxy connection.
            trafficTask = serial.schedule(() -> {
                // Clears the slot under the lock before watching, so traffic arriving during the
                // run can queue the next update.
                synchronized (trafficLock) { trafficTask = null; }
                watchTraffic();
            }, screenInteractive ? 2_000 : STALL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelTrafficUpdate() {
        synchronized (trafficLock) {
            if (trafficTask != null) trafficTask.cancel(false);
            trafficTask = null;
        }
    }

    /**
     * Cancels the pending traffic update and monitor first, so only one monitor chain exists. For
     * example, awaitingReply = 50 000 and now = 55 000 give stallAt = 59 000 and a wake in 4 000
     * ms; at now = 60 000 checkXray runs once.
     */
    private void watchTraffic() {
        cancelTrafficUpdate();
        if (monitorTask != null) monitorTask.cancel(false);
        monitorTask = null;
        if (destroyed || halted || !isRunning()) return;
        long now = SystemClock.elapsedRealtime();
        long nextWake = Long.MAX_VALUE;
        XrayEngine engine = xray;
        if (engine != null) {
            observeTraffic(engine);
            // The stall check is skipped while a retry check is already scheduled, because that
            // retry probes the route anyway.
            if (awaitingReply != 0 && !checkedStall && canCheckRoute()
                    && (retryTask == null || retryTask.isDone())) {
                long stallAt = awaitingReply + STALL_MS;
                if (stallAt <= now) {
                    // Do this once for the current unresolved reply.
                    checkedStall = true;
                    checkXray(engine);
                } else {
                    nextWake = stallAt;
                }
            }
        }
        // With the screen off, the stage is recomputed only to leave ERROR.
        if (screenInteractive || stage == ConnectionStage.ERROR) {
            refreshStage();
        }
        // Wakes at lastTraffic + 40 s so that ACTIVE drops to IDLE on time while the screen is on.
        if (screenInteractive && stage == ConnectionStage.ACTIVE) {
            nextWake = Math.min(nextWake, lastTrafficTime() + TRAFFIC_ACTIVE_MS);
        }
        if (nextWake != Long.MAX_VALUE) {
            // Math.max keeps the delay at least 1 ms when the wake time has already passed.
            monitorTask = serial.schedule(this::watchTraffic,
                    Math.max(1, nextWake - now), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A new pendingSince re-arms the one-shot stall check. Returns true only when receivedAt
     * advanced past lastTraffic; that also confirms Telegram, resets failures, clears the error
     * and cancels the pending retry check.
     */
    private boolean observeTraffic(XrayEngine engine) {
        XrayEngine.Traffic current = engine.traffic();
        if (awaitingReply != current.pendingSince) {
            awaitingReply = current.pendingSince;
            checkedStall = false;
        }
        if (current.receivedAt <= lastTraffic) return false;
        lastTraffic = current.receivedAt;
        rememberTelegram();
        routeHealthy();
        error = "";
        if (retryTask != null) retryTask.cancel(false);
        return true;
    }

    /**
     * Route checks run only with a default network, no VPN pause and some fallback available,
     * since a failed check is only acted on by rotating profiles.
     */
    private boolean canCheckRoute() {
        return !destroyed && !halted && directNetwork == null && defaultNetwork != null
                && fallbackEnabled();
    }

    /**
     * Reads only preference values, so a backup id that no longer resolves still counts;
     * fallbackEnabled instead asks Profiles whether the backup exists.
     */
    private void readFallbackPreference() {
        SharedPreferences prefs = Prefs.get(this);
        fallbackConfigured = prefs.getBoolean("rotate_profiles", false)
                || !prefs.getString("backup_profile_id", "").isEmpty();
    }

    private boolean fallbackEnabled() {
        return Profiles.backup(this) != null
                || Prefs.get(this).getBoolean("rotate_profiles", false);
    }

    /**
     * Tries the explicit backup first, then, with "rotate_profiles" on, the first listed profile
     * that canTry accepts. Returns null while paused, without a network or without an active
     * profile.
     */
    private Profiles.Entry reserve() {
        if (destroyed || halted || directNetwork != null || defaultNetwork == null
                || activeProfile == null || !fallbackEnabled()) return null;
        Profiles.Entry selected = Profiles.selected(this);
        Profiles.Entry explicit = Profiles.backup(this);
        if (canTry(explicit, selected)) return explicit;
        if (Prefs.get(this).getBoolean("rotate_profiles", false)) {
            for (Profiles.Entry candidate : Profiles.list(this)) {
                if (canTry(candidate, selected)) return candidate;
            }
        }
        return null;
    }

    /**
     * Excludes the active profile, the user-selected profile and any id in failedFallback;
     * activeProfile must be non-null, which reserve checks first.
     */
    private boolean canTry(Profiles.Entry candidate, Profiles.Entry selected) {
        return candidate != null && !candidate.id.equals(activeProfile.id)
                && (selected == null || !candidate.id.equals(selected.id))
                && !failedFallback.contains(candidate.id);
    }

    /**
     * Always cancels the previous recovery task, but schedules probePrimary only while a backup
     * runs without pause or probe. When Endpoints.dataCenter(2) is null, it schedules only if the
     * selected profile is "cf80".
     */
    private void scheduleRecovery(long delayMinutes) {
        if (recoveryTask != null) recoveryTask.cancel(false);
        if (destroyed || halted || !backupActive || directNetwork != null
                || defaultNetwork == null || recoveryRunning) return;
        if (Endpoints.dataCenter(2) == null) {
            Profiles.Entry direct = Profiles.selected(this);
            if (direct == null || !Profiles.STANDARD.equals(direct.id)) return;
        }
        recoveryTask = serial.schedule(this::probePrimary,
                delayMinutes, TimeUnit.MINUTES);
    }

    /**
     * Captured generations let a queued probe see that the network or selection moved on before it
     * started.
     */
    private boolean skipPrimaryProbe(long requestedNetwork, long requestedSelection) {
        return destroyed || halted || !backupActive || directNetwork != null
                || defaultNetwork == null || requestedNetwork != networkGeneration
                || requestedSelection != selectionGeneration;
    }

    /**
     * Probes the selected profile in one of three ways: the standard probe for "cf80", the running
     * Xray engine when it can reach the primary, or a temporary XrayEngine.checkProfile that can
     * be cancelled through skipPrimaryProbe. On success the backup engine is replaced by the
     * primary.
     */
    private void probePrimary() {
        // Refuse to touch the network after stop/destroy or when the selected
        // profile is already the active one.
        Profiles.Entry primary = Profiles.selected(this);
        if (destroyed || halted || !backupActive || directNetwork != null
                || defaultNetwork == null || recoveryRunning
                || primary == null || activeProfile == null
                || primary.id.equals(activeProfile.id)) return;
        // Cleared only in the `serial` continuation below, so every probe path releases it.
        recoveryRunning = true;
        XrayEngine engine = xray;
        long requestedNetwork = networkGeneration;
        long requestedSelection = selectionGeneration;
        probes.execute(() -> {
            boolean ready = false;
            try {
                if (skipPrimaryProbe(requestedNetwork, requestedSelection)) {
                    // Skipped: the network or selection changed.
                } else if (Profiles.STANDARD.equals(primary.id)) {
                    ready = TgWebEngine.probeTelegram();
                } else if (engine != null && engine.canProbePrimary(primary.link)) {
                    ready = engine.probePrimary();
                } else {
                    JSONObject outbound = ProxyProfile.parse(primary.link).outbound;
                    ready = new XrayEngine().checkProfile(this,
                            outbound,
                            () -> skipPrimaryProbe(requestedNetwork, requestedSelection));
                }
            } catch (Exception ignored) {
            } catch (LinkageError ignored) {}
            // A separate effectively-final copy for the lambda, since ready is reassigned above.
            boolean recovered = ready;
            serial.execute(() -> {
                recoveryRunning = false;
                if (destroyed || halted || !backupActive || directNetwork != null) return;
                Profiles.Entry stillPrimary = Profiles.selected(this);
                // Reject results made stale by a link edit, profile switch,
                // or network change while the probe was running.
                if (requestedNetwork != networkGeneration
                        || requestedSelection != selectionGeneration
                        || stillPrimary == null || !primary.id.equals(stillPrimary.id)
                        || !primary.link.equals(stillPrimary.link)) {
                    // The back-off grows only when the generations are unchanged, meaning the
                    // primary entry itself was edited or switched; a network or selection change
                    // keeps the current delay.
                    if (requestedNetwork == networkGeneration
                            && requestedSelection == selectionGeneration) {
                        // Back-off steps: 5, 10, 15, then 20 minutes, capped at 20.
                        recoveryDelay = Math.min(20, recoveryDelay + 5);
                    }
                    scheduleRecovery(recoveryDelay);
                    return;
                }
                if (recovered) {
                    // closeEngine also bumps selectionGeneration, which invalidates any other
                    // in-flight primary probe.
                    closeEngine();
                    backupActive = false;
                    failedFallback.clear();
                    recoveryDelay = RECOVERY_MINUTES;
                    failures = 0;
                    startEngine(stillPrimary);
                } else {
                    recoveryDelay = Math.min(20, recoveryDelay + 5);
                    scheduleRecovery(recoveryDelay);
                }
            });
        });
    }

    /**
     * Keeps a single retryTask: a new check replaces the pending one and runs 2 s later unless the
     * service was destroyed.
     */
    private void scheduleCheck(Runnable check) {
        if (retryTask != null) retryTask.cancel(false);
        retryTask = serial.schedule(() -> {
            if (!destroyed) check.run();
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * The probe only runs if `expected` is still the current standard engine and route checks are
     * still allowed when the timer fires.
     */
    private void scheduleStandardCheck(TgWebEngine expected) {
        if (retryTask != null) retryTask.cancel(false);
        // Give the standard route a quiet interval before probing it again.
        retryTask = serial.schedule(() -> {
            if (standard == expected && canCheckRoute()) expected.retryProbe();
        }, 30, TimeUnit.SECONDS);
    }

    /**
     * checkingXray blocks a second concurrent probe of the same engine, and engine != xray drops
     * calls for a replaced engine.
     */
    private void checkXray(XrayEngine engine) {
        if (Endpoints.dataCenter(2) == null || !canCheckRoute()
                || checkingXray == engine || engine != xray || !engine.isRunning()) return;
        // Consume any real Telegram reply first so it cannot start a backup
        // rotation.
        if (observeTraffic(engine)) refreshStage();
        // Recent traffic with no reply pending shows the route works, so no probe is needed.
        if (recentTraffic() && awaitingReply == 0) return;
        checkingXray = engine;
        // Snapshots the network and traffic state, so the result can be compared with what
        // happened while the probe ran.
        long requestedNetwork = networkGeneration;
        long requestedTraffic = awaitingReply;
        long requestedTrafficTime = lastTraffic;
        probes.execute(() -> {
            // Rechecks the flags on the probe thread just before blocking, since the queue may
            // hold this task for a while.
            boolean reachable = !destroyed && !halted && engine == xray && requestedNetwork == networkGeneration
                    && directNetwork == null && engine.probeTelegram();
            serial.execute(() -> {
                if (checkingXray == engine) checkingXray = null;
                if (engine != xray || !canCheckRoute()) return;
                // Probe results from the previous network are ignored, and a fresh check is queued
                // 2 s later instead.
                if (requestedNetwork != networkGeneration) {
                    // The active network changed while this probe was in flight.
                    scheduleCheck(() -> checkXray(engine));
                    return;
                }
                // Traffic that arrived while the probe was running counts as
                // positive evidence.
                if (!observeTraffic(engine) && lastTraffic <= requestedTrafficTime
                        && !reachable && (!recentTraffic() || awaitingReply != 0)) {
                    error = "Telegram не ответил по выбранному маршруту.";
                    refreshStage();
                    if (++failures >= 2) useReserve();
                    else scheduleCheck(() -> checkXray(engine));
                } else {
                    healthyXray(engine, requestedTraffic);
                }
            });
        });
    }

    /**
     * clearPending gets the snapshot's pendingSince, presumably so that only that pending request
     * is cleared; watchTraffic then restarts monitoring from a clean state.
     */
    private void healthyXray(XrayEngine engine, long requestedTraffic) {
        engine.clearPending(requestedTraffic);
        routeHealthy();
        checkedStall = false;
        error = "";
        refreshStage();
        watchTraffic();
    }

    /**
     * Persists the port only on the first confirmation, so later traffic does not write
     * preferences again.
     */
    private void rememberTelegram() {
        LocalProxy proxy = local;
        if (proxy == null || telegramConfigured) return;
        telegramConfigured = true;
        Prefs.get(this).edit()
                .putInt("telegram_confirmed_port", proxy.port())
                .apply();
    }

    LocalProxy.Step lastProxyStep() {
        LocalProxy proxy = local;
        return proxy == null || !proxy.hasRoute() ? null : proxy.lastStep();
    }

    boolean needsTelegramSetup() { return !telegramConfigured; }

    /**
     * failedFallback is cleared only when a no-reserve rotation wait was pending; otherwise it is
     * kept.
     */
    private void routeHealthy() {
        if (rotationTask != null) {
            cancelRotation();
            failedFallback.clear();
        }
        failures = 0;
    }

    private void cancelRotation() {
        if (rotationTask != null) rotationTask.cancel(false);
        rotationTask = null;
    }

    /**
     * With no reserve, schedules one 2-minute wait that clears the failed list and re-checks the
     * current engine. Otherwise it marks the active profile as failed and starts the reserve as a
     * backup.
     */
    private void useReserve() {
        Profiles.Entry backup = reserve();
        if (backup == null) {
            if (canCheckRoute() && (rotationTask == null || rotationTask.isDone())) {
                // With no reserve left, check the current route again after a
                // long quiet interval.
                rotationTask = serial.schedule(() -> {
                    rotationTask = null;
                    if (canCheckRoute()) {
                        failedFallback.clear();
                        failures = 0;
                        if (xray != null) checkXray(xray);
                        else if (standard != null) standard.retryProbe();
                    }
                }, 2, TimeUnit.MINUTES);
            }
            return;
        }
        // reserve() returned non-null, which already guarantees activeProfile is set here.
        failedFallback.add(activeProfile.id);
        recoveryDelay = RECOVERY_MINUTES;
        backupActive = true;
        closeEngine();
        startEngine(backup);
    }

    /**
     * Picks the first matching state in priority order: STARTING, ERROR, ACTIVE, IDLE, then
     * ROUTING or WAITING. For example, not starting, no error, traffic 60 s ago and ready gives
     * IDLE. It shares the service monitor with notifyState, and only an actual change is reported.
     */
    private synchronized void refreshStage() {
        ConnectionStage next;
        if (starting) next = ConnectionStage.STARTING;
        else if (!error.isEmpty()) next = ConnectionStage.ERROR;
        else if (recentTraffic()) next = ConnectionStage.ACTIVE;
        else if (lastTrafficTime() != 0 && isReady()) next = ConnectionStage.IDLE;
        else if (isReady()) {
            // A ready route that Telegram has never used on this port shows WAITING, prompting the
            // user to open Telegram.
            next = telegramConfigured ? ConnectionStage.ROUTING
                    : ConnectionStage.WAITING;
        }
        else if (isRunning()) next = ConnectionStage.ROUTING;
        else next = ConnectionStage.STARTING;
        if (next != stage) {
            stage = next;
            CrashReport.connection(this, next);
            notifyState();
        }
    }

    /**
     * A change of only the VPN flag on the same network also bumps the generation, but is passed
     * to updatePolicy as networkChanged = false.
     */
    private void setNetwork(Network network, NetworkCapabilities capabilities) {
        boolean changed = !Objects.equals(defaultNetwork, network);
        boolean vpn = capabilities != null && capabilities
                .hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        if (!changed && defaultIsVpn == vpn) return;
        networkGeneration++;
        defaultNetwork = network;
        defaultIsVpn = vpn;
        updatePolicy(changed);
    }

    /**
     * directNetwork is computed on the calling thread so readers see it immediately; the rest runs
     * on `serial`. A network or pause change resets traffic history, failures, rotation and
     * back-off, and queues a fresh Xray check when not paused.
     */
    private void updatePolicy(boolean networkChanged) {
        if (destroyed) return;
        directNetwork = defaultIsVpn && Prefs.get(this).getBoolean("sleep_vpn", false)
                ? defaultNetwork : null;
        serial.execute(() -> {
            if (destroyed || halted) return;
            boolean direct = directNetwork != null;
            XrayEngine engine = xray;
            boolean pauseChanged = paused != direct;
            paused = direct;
            TgWebEngine web = standard;
            if (web != null && (pauseChanged || networkChanged)) {
                web.networkChanged(direct || defaultNetwork == null);
            }
            if (networkChanged || pauseChanged) {
                lastTraffic = 0;
                awaitingReply = 0;
                checkedStall = false;
                if (engine != null) engine.resetTraffic();
                cancelRotation();
                failures = 0;
                failedFallback.clear();
                recoveryDelay = RECOVERY_MINUTES;
                scheduleRecovery(RECOVERY_MINUTES);
                if (retryTask != null) retryTask.cancel(false);
                if (engine != null && !direct && canCheckRoute()) {
                    scheduleCheck(() -> checkXray(engine));
                }
            }
            if (isRunning()) {
                if (direct || networkChanged) error = "";
                refreshStage();
                watchTraffic();
                notifyState();
            }
        });
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Calls startForeground before any other setup, using the "connection" channel created just
     * before. The default-network callback is delivered on the main handler.
     */
    @Override public void onCreate() {
        super.onCreate();
        live = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("connection", "Подключение",
                        NotificationManager.IMPORTANCE_LOW));
        startForeground(1, notification("Запуск подключения"));
        lastNotification = "Запуск подключения";

        cm = getSystemService(ConnectivityManager.class);
        Network activeNetwork = cm.getActiveNetwork();
        setNetwork(activeNetwork, activeNetwork == null ? null
                : cm.getNetworkCapabilities(activeNetwork));
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Only capability updates for the most recently available network are applied, so
            // events for an older default network are ignored.
            private Network newest;

            @Override public void onAvailable(Network network) { newest = network; }
            @Override public void onCapabilitiesChanged(Network network,
                                                        NetworkCapabilities capabilities) {
                if (network.equals(newest)) setNetwork(network, capabilities);
            }
            @Override public void onLost(Network network) {
                if (network.equals(newest)) newest = null;
                // Losing the current default network clears it even if newest already points
                // elsewhere.
                if (network.equals(defaultNetwork)) setNetwork(null, null);
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback, main);
        screenInteractive = getSystemService(PowerManager.class).isInteractive();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenChanges, screenFilter);
        preferences = (prefs, key) -> {
            // "sleep_vpn" re-runs updatePolicy on the main thread; the fallback keys reset failure
            // state and re-arm checks on `serial`.
            if ("sleep_vpn".equals(key)) main.post(() -> updatePolicy(false));
            if (("backup_profile_id".equals(key) || "rotate_profiles".equals(key))
                    && !destroyed) {
                try {
                    serial.execute(() -> {
                        readFallbackPreference();
                        cancelRotation();
                        failures = 0;
                        failedFallback.clear();
                        recoveryDelay = RECOVERY_MINUTES;
                        scheduleRecovery(recoveryDelay);
                        if (retryTask != null) retryTask.cancel(false);
                        XrayEngine engine = xray;
                        if (engine != null) watchTraffic();
                        // A fresh check is queued only if a reserve now exists and the route shows
                        // an error or has no recent traffic.
                        if (reserve() != null && (!error.isEmpty() || !recentTraffic())) {
                            if (engine != null) scheduleCheck(() -> checkXray(engine));
                            else if (standard != null && !standard.isRouteReady()) {
                                scheduleCheck(standard::retryProbe);
                            }
                        }
                    });
                } catch (java.util.concurrent.RejectedExecutionException late) {
                    // The executor may reject work during teardown.
                }
            }
        };
        Prefs.get(this).registerOnSharedPreferenceChangeListener(preferences);
        readFallbackPreference();
        CrashReport.connection(this, stage);
        CylanexWidget.refresh(this);
        signal();
    }

    /**
     * STOP halts the service and records that the connection is no longer wanted. Any other
     * intent, including the null intent of a sticky restart, records it as wanted and starts the
     * selected profile unless an engine is already running or starting.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            halted = true;
            Prefs.get(this).edit().putBoolean("wanted", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        Prefs.get(this).edit().putBoolean("wanted", true).apply();
        serial.execute(() -> {
            if (destroyed || halted) return;
            boolean force = intent != null && RESTART.equals(intent.getAction());
            if (force) closeEngine();
            if (force || (!isRunning() && !starting)) {
                backupActive = false;
                failedFallback.clear();
                recoveryDelay = RECOVERY_MINUTES;
                failures = 0;
                startEngine(Profiles.selected(this));
            }
        });
        return START_STICKY;
    }

    /**
     * The first failure retries the same profile after 2 s. A later failure switches to a reserve,
     * or without one retries the selected profile after 60 s. Without any fallback it stops with
     * the error.
     */
    private void engineFailed(String message) {
        if (destroyed || halted) return;
        error = message;
        closeEngine();
        // Checked again because closeEngine can take time while onDestroy or STOP sets these flags
        // from another thread.
        if (destroyed || halted) return;
        // Retry the same profile once before rotating to another one.
        if (local != null && activeProfile != null && fallbackEnabled()
                && ++failures < 2) {
            refreshStage();
            Profiles.Entry current = activeProfile;
            engineRetryTask = serial.schedule(
                    () -> startEngine(current), 2, TimeUnit.SECONDS);
            return;
        }
        Profiles.Entry backup = reserve();
        if (backup != null) {
            useReserve();
        } else if (local != null && activeProfile != null && fallbackEnabled()) {
            // Without a reserve, retry the selected profile after a minute and
            // keep the current diagnostic visible meanwhile.
            refreshStage();
            engineRetryTask = serial.schedule(() -> {
                Profiles.Entry selected = Profiles.selected(this);
                failedFallback.clear();
                backupActive = false;
                failures = 0;
                startEngine(selected);
            }, 60, TimeUnit.SECONDS);
        } else {
            stopWithError(message);
        }
    }

    /**
     * Saves the error and wanted=false. stopSelf is posted to the main thread and is skipped if a
     * restart began in the meantime.
     */
    private void stopWithError(String message) {
        error = message;
        closeEngine();
        Prefs.get(this).edit().putString("last_error", error)
                .putBoolean("wanted", false).apply();
        refreshStage();
        // Do not leave a dead service promoted to foreground.
        main.post(() -> {
            if (!destroyed && !isRunning() && !starting) stopSelf();
        });
    }

    /**
     * Runs on `serial`. The local proxy is bound lazily and kept across engine restarts, and a
     * 15-second partial wake lock covers startup. Any failure is converted to a message for
     * engineFailed.
     */
    private void startEngine(Profiles.Entry profile) {
        if (destroyed || halted) return;
        if (engineRetryTask != null) {
            engineRetryTask.cancel(false);
            engineRetryTask = null;
        }
        activeProfile = profile;
        starting = true;
        error = "";
        Prefs.get(this).edit().remove("last_error").apply();
        refreshStage();
        notifyState();
        String failure = null;
        PowerManager.WakeLock startup = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cylanex:startup");
        try {
            startup.acquire(15_000);
            if (local == null) {
                try {
                    local = bindLocal(Prefs.localPort(this));
                } catch (IOException busy) {
                    throw new PortUnavailable();
                }
            }
            if (profile == null) {
                throw new IllegalStateException("Сначала добавьте профиль");
            }
            if (Profiles.STANDARD.equals(profile.id)) {
                startStandard();
            } else {
                boolean direct = directNetwork != null;
                JSONObject candidate = ProxyProfile.parse(profile.link).outbound;
                if (destroyed) return;
                XrayEngine engine = new XrayEngine();
                xray = engine;
                // The selected profile is passed only while a backup is active. The failure
                // callback reports engineFailed only if this engine is still current.
                engine.start(this, candidate,
                        backupActive ? Profiles.selected(this) : null,
                        () -> destroyed || halted,
                        () -> {
                            if (destroyed) return;
                            serial.execute(() -> {
                                if (destroyed || xray != engine) return;
                                engineFailed("Ядро подключения остановилось");
                            });
                        });
                paused = direct;
                if (canCheckRoute()) scheduleCheck(() -> checkXray(engine));
            }
            // Points the proxy at the engine that was just started; until then clients stay
            // detached.
            if (!destroyed && !halted) attachRoute();
        } catch (PortUnavailable busy) {
            failure = "Локальный порт занят. Выберите другой порт в настройках «Волны».";
        } catch (Exception | LinkageError e) {
            failure = "Не удалось запустить подключение. Проверьте выбранный профиль.";
        } finally {
            // starting is cleared on every path, so refreshStage can leave STARTING even after a
            // failure.
            starting = false;
            if (startup.isHeld()) startup.release();
            if (!destroyed) refreshStage();
        }
        if (destroyed || halted) return;
        if (failure != null) {
            engineFailed(failure);
        } else {
            notifyState();
            watchTraffic();
            // Takes effect only while backupActive; otherwise scheduleRecovery just cancels.
            scheduleRecovery(recoveryDelay);
        }
    }

    /**
     * Lets a bind failure show the port message instead of the generic start failure.
     */
    private static final class PortUnavailable extends Exception {}

    /**
     * Wires two listeners before start: first real traffic confirms the route and Telegram, and
     * route-probe results set the error and count failures.
     */
    private void startStandard() throws Exception {
        if (destroyed) return;
        TgWebEngine engine = new TgWebEngine();
        standard = engine;
        // The first real traffic confirms the route and the Telegram setup.
        engine.setFirstTrafficListener(() -> serial.execute(() -> {
            if (destroyed || halted || standard != engine ||
                    engine.lastTraffic() == 0) return;
            routeHealthy();
            error = "";
            if (retryTask != null) retryTask.cancel(false);
            rememberTelegram();
            refreshStage();
            watchTraffic();
        }));
        // Route probe results from the engine drive the error state and the
        // fallback rotation.
        engine.setRouteStateListener((ready, detail, generation) -> {
            // The network generation is captured on the callback thread, so a probe finished on an
            // older network is dropped once it reaches `serial`.
            long requestedNetwork = networkGeneration;
            serial.execute(() -> {
                if (destroyed || halted || standard != engine
                        || requestedNetwork != networkGeneration
                        || generation != engine.routeGeneration()
                        || directNetwork != null) return;
                error = !ready && !recentTraffic() ? "Стандартный маршрут недоступен в текущей сети."
                        : "";
                // Recent real traffic outweighs a failed route probe.
                if (ready || recentTraffic()) {
                    routeHealthy();
                    if (retryTask != null) retryTask.cancel(false);
                } else if (canCheckRoute() && (retryTask == null
                        || retryTask.isDone())) {
                    // Two failed probes in a row move to a reserve; the first schedules a re-probe
                    // after 30 s.
                    if (++failures >= 2) {
                        useReserve();
                    } else {
                        scheduleStandardCheck(engine);
                    }
                }
                refreshStage();
            });
        });
        RouteOptions options = new RouteOptions();
        // A supplier, so the engine always sees the current directNetwork rather than its value at
        // start.
        options.vpnNetwork = () -> directNetwork;
        paused = directNetwork != null;
        // Starting without any network tells the engine the network is already gone.
        if (defaultNetwork == null) engine.networkChanged(true);
        engine.start(options);
    }

    /**
     * Static entry point for profile edits; the reload runs on `serial`, and rejection during
     * teardown is ignored.
     */
    static void profilesChanged() {
        LinkService service = live;
        if (service == null || service.destroyed) return;
        try {
            serial.execute(service::reloadProfile);
        } catch (java.util.concurrent.RejectedExecutionException late) {
            // The executor may reject work during teardown.
        }
    }

    /**
     * Runs only while a connection is wanted. During a backup it keeps the same backup entry if it
     * still exists; otherwise it returns to the selected profile. The engine restarts only if the
     * id or link changed.
     */
    private void reloadProfile() {
        Profiles.Entry previous = activeProfile;
        if (destroyed || halted || previous == null
                || !Prefs.get(this).getBoolean("wanted", false)) return;
        Profiles.Entry selected = backupActive
                ? Profiles.find(this, previous.id) : Profiles.selected(this);
        if (selected == null) {
            selected = Profiles.selected(this);
            backupActive = false;
            failedFallback.clear();
        }
        if (selected == null) {
            activeProfile = null;
            stopWithError("Сначала добавьте профиль");
            return;
        }
        if (previous.id.equals(selected.id)
                && previous.link.equals(selected.link)) {
            activeProfile = selected;
            Profiles.Entry current = Profiles.selected(this);
            // The unchanged entry is now also the selected one, so backup mode ends and
            // selectionGeneration invalidates any primary probe in flight.
            if (backupActive && current != null
                    && current.id.equals(selected.id)) {
                backupActive = false;
                selectionGeneration++;
                failedFallback.clear();
                if (recoveryTask != null) recoveryTask.cancel(false);
            }
            notifyState();
            return;
        }
        closeEngine();
        failures = 0;
        startEngine(selected);
    }

    /**
     * Bumps selectionGeneration and cancels every scheduled task, so no callback acts on the old
     * engine. Both engine fields are nulled before stop(), so isRunning is false at once. The
     * local proxy stays open.
     */
    private void closeEngine() {
        selectionGeneration++;
        cancelTrafficUpdate();
        if (recoveryTask != null) recoveryTask.cancel(false);
        cancelRotation();
        // Detach clients from the old engine before stopping it.
        LocalProxy localProxy = local;
        if (localProxy != null) localProxy.setRoute(null);
        if (monitorTask != null) monitorTask.cancel(false);
        if (retryTask != null) retryTask.cancel(false);
        if (engineRetryTask != null) engineRetryTask.cancel(false);
        lastTraffic = awaitingReply = 0;
        checkedStall = false;
        TgWebEngine currentStandard = standard;
        XrayEngine currentXray = xray;
        standard = null;
        xray = null;
        if (currentStandard != null) currentStandard.stop();
        if (currentXray != null) currentXray.stop();
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents distinct. The Telegram action is only
     * offered while the service is running.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, LinkService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "connection")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Волна")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setStyle(new Notification.BigTextStyle().bigText(text));
        if (isRunning()) {
            PendingIntent openTelegram = PendingIntent.getActivity(this, 2,
                    new Intent().setClassName(this, getPackageName() + ".WidgetEntry")
                            .setAction(OPEN_TELEGRAM)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(
                    null, "Открыть Telegram", openTelegram).build());
        }
        return builder.addAction(new Notification.Action.Builder(null, "Остановить", stop).build())
                .build();
    }

    /**
     * Adds the backup profile name, a setup hint in WAITING, or the error in ERROR. The notify key
     * includes isRunning because the notification's actions depend on it even when the text is
     * unchanged.
     */
    private synchronized void notifyState() {
        if (destroyed) return;
        String text = stage.label
                + (backupActive && activeProfile != null ? " · "
                + activeProfile.name : "");
        if (stage == ConnectionStage.WAITING) {
            text += " · Нажмите «Открыть Telegram», чтобы применить прокси";
        }
        if (stage == ConnectionStage.ERROR && !error.isEmpty()) {
            text += " · " + error;
        }
        String stateKey = text + isRunning();
        if (!stateKey.equals(lastNotification)) {
            // Skip repeated notifications for an unchanged state.
            getSystemService(NotificationManager.class)
                    .notify(1, notification(text));
            lastNotification = stateKey;
        }
        CylanexWidget.refresh(this);
        signal();
    }

    /**
     * Sets destroyed first, so queued tasks and callbacks return early. The engine and local proxy
     * are closed on `serial`, after work already queued there, while receivers, the network
     * callback and the preference listener are removed right away.
     */
    @Override public void onDestroy() {
        destroyed = true;
        serial.execute(() -> {
            closeEngine();
            LocalProxy localProxy = local;
            local = null;
            if (localProxy != null) localProxy.close();
        });
        unregisterReceiver(screenChanges);
        main.removeCallbacksAndMessages(null);
        if (cm != null) {
            try { cm.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
        }
        if (preferences != null) {
            Prefs.get(this).unregisterOnSharedPreferenceChangeListener(preferences);
        }
        // A newer instance may already have replaced live, so it is cleared only if it still
        // points here.
        if (live == this) live = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        CylanexWidget.refresh(this);
        signal();
        super.onDestroy();
    }
}
