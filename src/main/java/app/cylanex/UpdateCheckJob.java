/*
 * Runs an update check every 12 hours through JobScheduler and turns the result into a
 * notification. schedule() registers the notification channel and the periodic job, cancelling it
 * when no update site is set; onStartJob() starts a worker thread whose result is posted to the
 * main thread, where complete() acts on it and finishes the job. Stopping or destroying the
 * service interrupts the worker and drops posted results, and the worker field tells which run a
 * result belongs to.
 */
package app.cylanex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/// Периодическая проверка обновлений через JobScheduler: задача ждёт сеть и
/// сохраняется после перезагрузки, а о новой версии сообщает уведомлением
/// один раз для каждой пары сайт/код релиза.
public final class UpdateCheckJob extends JobService {
    private static final int JOB_ID = 4172;
    private static final int NOTIFICATION_ID = 4173;
    private static final String CHANNEL = "app_updates";
    static final String OPEN_UPDATE = "app.cylanex.OPEN_UPDATE";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long INTERVAL = 12L * 60 * 60 * 1000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;

    static void schedule(Context c) {
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        // Created on each call so the channel exists before any run posts to it.
        notifications.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Обновления Волны", NotificationManager.IMPORTANCE_DEFAULT));
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (Updates.site(c).isEmpty()) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // A pending job is left alone, so repeated calls do not restart its period.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(
            c, UpdateCheckJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(INTERVAL).setPersisted(true).build());
    }

    static void clearNotification(Context c) {
        c.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        // Returning false ends the run without work when the user could not see a notification.
        if (!notifications.areNotificationsEnabled() || channel == null
            || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        String site = Updates.site(this);
        if (site.isEmpty()) return false;
        worker = new Thread(() -> {
            Thread current = Thread.currentThread();
            try {
                Updates.Release release = Updates.checkForNotification(this);
                // Results go to the main thread so worker, complete() and jobFinished() are
                // touched from one thread.
                main.post(() -> complete(parameters, current, site, release, false));
            } catch (Exception failed) {
                main.post(() -> complete(parameters, current, site, null, true));
            }
        }, "cylanex-update-check");
        worker.start();
        return true;
    }

    private void complete(JobParameters parameters, Thread current, String site,
        Updates.Release release, boolean failed) {
        // A result from a stopped or replaced thread is dropped without calling jobFinished.
        if (worker != current) return;
        worker = null;
        try {
            // The site is compared again because it may have changed during the check; a null
            // release clears an earlier notice.
            if (!failed && site.equals(Updates.site(this))) {
                if (release == null) {
                    clearNotification(this);
                } else {
                    notifyUpdate(site, release);
                }
            }
        } finally {
            // Runs whether the check succeeded or failed, with no reschedule request; the periodic
            // schedule brings the next run.
            jobFinished(parameters, false);
        }
    }

    private void notifyUpdate(String site, Updates.Release release) {
        SharedPreferences preferences = Prefs.get(this);
        // Site and release code together; each pair is announced once.
        String token = site + "/" + release.code;
        if (token.equals(preferences.getString("notified_update", ""))) return;
        Intent intent = new Intent(this, MainActivity.class)
            .setAction(OPEN_UPDATE)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the intent held by an existing PendingIntent with the same
        // request code.
        PendingIntent open = PendingIntent.getActivity(this, JOB_ID, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Доступна Волна " + release.version)
            .setContentText("Открыть экран обновления")
            .setContentIntent(open).setAutoCancel(true).build();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Checked again since notifications may have been turned off during the check; the token
        // is saved only after notify(), so a skipped notice is tried on a later run.
        if (!notifications.areNotificationsEnabled()) return;
        notifications.notify(NOTIFICATION_ID, notification);
        preferences.edit().putString("notified_update", token).apply();
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopWorker();
        // true asks JobScheduler to run the job again later.
        return true;
    }

    @Override public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }

    private void stopWorker() {
        if (worker != null) worker.interrupt();
        worker = null;
        // Drops posted results so complete() cannot run after the job was stopped.
        main.removeCallbacksAndMessages(null);
    }
}
