/*
 * Tests the update flow and the profile catalog against a local UpdateSite. release() signs and
 * publishes a release manifest together with its APK. The tests then drive the settings screen,
 * Updates, or UpdateCheckJob against that manifest. One check confirms the downloaded APK reaches
 * the installer unchanged. Another confirms an APK whose version code differs from the manifest is
 * refused and deleted. A third confirms the periodic job notifies about a newer release and clears
 * the notice when the release is no longer newer. A signed catalog is also published, applied and
 * rolled back.
 */
package app.cylanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.cylanex.stubs.UpdateSite;

/** Updates and the profile catalog against the stand-in update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Publishes the APK at /cylanex-<version>.apk. It also publishes release.json, whose base64
     * payload carries the schema, version code, version name, SHA-256 hex digest and size of the
     * APK. The signature is made over the exact payload bytes under the "cylanex-app-update-v1"
     * label. Calling it again replaces the manifest at the same path, which the periodic test
     * relies on.
     */
    private static void release(UpdateSite site, long code, String version, byte[] apk) throws Exception {
        byte[] payload = new JSONObject().put("schema", 1).put("versionCode", code).put("version", version)
                .put("apkSha256", Updates.hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("apkSize", apk.length).put("patches", new JSONObject())
                .toString().getBytes(StandardCharsets.UTF_8);
        site.publish("/cylanex-" + version + ".apk", apk);
        site.publish("/updates/stable/release.json", new JSONObject()
                .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(site.sign("cylanex-app-update-v1", payload), Base64.NO_WRAP))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void checkDownloadsTheSignedReleaseForTheInstaller() throws Exception {
        Application app = AppRule.app();
        UpdateSite site = UpdateSite.start();
        // The APK reports version code 7, matching the manifest published next.
        byte[] apk = site.apk(7, "1.1.0");
        release(site, 7, "1.1.0", apk);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Настройки").performClick();
        AppRule.find(root, "Проверить обновления").performClick();
        AppRule.await("release shown", () -> AppRule.find(root, "Доступна версия 1.1.0") != null);
        AppRule.find(root, "Скачать обновление").performClick();
        AppRule.await("prepared", () -> AppRule.find(root, "Обновление готово к установке") != null);
        // Preparing the update starts an ACTION_VIEW activity. Its content URI must serve back the
        // very bytes that were published.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, served.readAllBytes());
        }
    }

    @Test
    public void preparedApkMustHaveTheReleasedVersionCode() throws Exception {
        Application app = AppRule.app();
        UpdateSite site = UpdateSite.start();
        // The manifest promises code 8 while the APK carries code 9, so prepare must throw
        // IntegrityFailure even though the size and digest match.
        release(site, 8, "1.2.0", site.apk(9, "1.2.0"));
        Updates.Release found = Updates.check(app);
        try {
            // The progress callbacks are left empty because this test only checks the outcome.
            Updates.prepare(app, found, new Updates.Progress() {
                @Override public void downloading(int percent) {}
                @Override public void verifying() {}
                @Override public void mirror() {}
                @Override public void fallbackToApk() {}
            });
            throw new AssertionError("an APK of another version was accepted");
        } catch (UpdateSources.IntegrityFailure expected) {
            // A refused download must not be left on disk.
            assertFalse(Updates.apk(app).exists());
        }
    }

    @Test
    public void periodicCheckNotifiesOnceAndClearsWhenUpToDate() throws Exception {
        Application app = AppRule.app();
        UpdateSite site = UpdateSite.start();
        UpdateCheckJob.schedule(app);
        // Scheduling must register exactly one pending job.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        release(site, 9, "1.3.0", site.apk(9, "1.3.0"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        UpdateCheckJob job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // onStartJob returning true means the check continues in the background, hence the polling
        // that follows.
        assertTrue(job.onStartJob(null));
        AppRule.await("notified", () -> shadowOf(notifications).size() == 1);
        assertEquals("Доступна Волна 1.3.0", shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentTitle().toString());
        // Republishing with code 1 replaces the newer release, so the next run must remove the
        // notification it posted.
        release(site, 1, "1.0.0", site.apk(1, "1.0.0"));
        assertTrue(job.onStartJob(null));
        AppRule.await("cleared", () -> shadowOf(notifications).size() == 0);
    }

    @Test
    public void catalogRefreshReplacesTheBundledListAndRollbackRestoresIt() throws Exception {
        Application app = AppRule.app();
        UpdateSite site = UpdateSite.start();
        // The catalog is kept as a JSON string rather than an object. That way the signed UTF-8
        // bytes are exactly the text published under "catalog", signed with the
        // "cylanex-profile-catalog-v1" label.
        String catalog = new JSONObject().put("revision", 2).put("profiles", new JSONArray().put(new JSONObject()
                .put("id", "venus").put("name", "Каталожный").put("link", ProfilesTest.VLESS))).toString();
        site.publish("/updates/stable/profiles.json", new JSONObject().put("catalog", catalog)
                .put("signature", Base64.encodeToString(site.sign("cylanex-profile-catalog-v1",
                        catalog.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .toString().getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Настройки").performClick();
        AppRule.find(root, "Обновить каталог").performClick();
        AppRule.await("refreshed", () -> "Каталог обновлён".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Profiles.list(app).stream().anyMatch(profile -> profile.name.equals("Каталожный")));
        // Rolling back must restore the earlier list, so the catalog profile disappears again.
        AppRule.find(root, "Вернуть прежний каталог").performClick();
        assertEquals("Каталог возвращён", ShadowToast.getTextOfLatestToast());
        assertFalse(Profiles.list(app).stream().anyMatch(profile -> profile.name.equals("Каталожный")));
    }
}
