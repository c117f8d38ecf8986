/*
 * Tests that LinkService carries traffic through the Xray route, using imported VLESS profiles.
 * The first test sends a full SOCKS5 and MTProto exchange through the link and expects the stage
 * to become ACTIVE. The second stops the data centers so route checks fail, and expects the backup
 * profile to take over. The third checks that restarting XrayEngine without a primary drops the
 * earlier one. The @After step brings the data centers back after each test.
 */
package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.cylanex.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class XrayRouteTest {
    /**
     * The same server with another name and sid, so the backup can be told apart from the primary.
     */
    static final String BACKUP = ProfilesTest.VLESS.replace("#Рабочий", "#Резервный")
            .replace("sid=ab12", "sid=cd34");

    /**
     * Host.startTelegram does nothing while the servers already run. It only restarts them after
     * the failover test has stopped them.
     */
    @After
    public void restoreDataCenters() throws Exception {
        Host.startTelegram();
    }

    /**
     * Clicks the main toggle, then runs the LinkService the activity asked for.
     */
    private ServiceController<LinkService> connect(Application app) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.proxy_toggle).performClick();
        return AppRule.startRequestedService(app);
    }

    @Test
    public void importedVlessProfileCarriesTelegramThroughXray() throws Exception {
        Application app = AppRule.app();
        Profiles.importInput(app, ProfilesTest.VLESS);
        ServiceController<LinkService> service = connect(app);
        AppRule.await("xray running", () -> service.get().isRunning());
        assertEquals("Рабочий", service.get().activeProfile().name);
        // The link's port and password are read from the query of the link saved in Prefs.
        Uri link = Uri.parse(Prefs.link(app));
        assertTrue(TelegramClient.exchange(Integer.parseInt(link.getQueryParameter("port")),
                "cylanex", link.getQueryParameter("pass"), "venus.web.telegram.org"));
        // The stage turns ACTIVE only after the exchange above has gone through the route.
        AppRule.await("reply seen", () -> service.get().stage == ConnectionStage.ACTIVE);
        AppRule.stop(service);
    }

    @Test
    public void failedRouteChecksSwitchToTheBackupProfile() throws Exception {
        Application app = AppRule.app();
        // Both links are imported at once, separated by a newline.
        Profiles.importInput(app, ProfilesTest.VLESS + "\n" + BACKUP);
        Profiles.select(app, Profiles.list(app).stream()
                .filter(entry -> entry.name.equals("Рабочий")).findFirst().get().id);
        Profiles.setBackup(app, Profiles.list(app).stream()
                .filter(entry -> entry.name.equals("Резервный")).findFirst().get().id);
        // With the data centers down, the route checks on the primary fail, which is what triggers
        // the switch to the backup.
        Host.stopTelegram();
        ServiceController<LinkService> service = connect(app);
        AppRule.await("backup in use", () -> service.get().isBackupActive()
                && "Резервный".equals(service.get().activeProfile().name));
        AppRule.stop(service);
    }

    @Test
    public void engineStartedAgainWithoutBackupForgetsTheOldPrimary() throws Exception {
        Application app = AppRule.app();
        Profiles.importInput(app, ProfilesTest.VLESS);
        Profiles.Entry primary = Profiles.list(app).stream()
                .filter(entry -> entry.name.equals("Рабочий")).findFirst().get();
        XrayEngine engine = new XrayEngine();
        // Starts on the backup outbound with the primary entry given, so the primary can be
        // probed.
        engine.start(app, ProxyProfile.parse(BACKUP).outbound, primary, () -> false, () -> {});
        assertTrue(engine.canProbePrimary(primary.link));
        engine.stop();
        // The same engine restarted with a null primary must no longer probe the earlier one; the
        // finally block still stops the engine if the assertion fails.
        engine.start(app, ProxyProfile.parse(BACKUP).outbound, null, () -> false, () -> {});
        try {
            assertFalse(engine.canProbePrimary(primary.link));
        } finally {
            engine.stop();
        }
    }
}
