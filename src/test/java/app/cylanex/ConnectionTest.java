package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test
    public void powerButtonConnectsStandardRouteAndTelegramGetsThrough() throws Exception {
        Application app = AppRule.app();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ConnectionStage.OFF, ConnectionStage.current(app));
        activity.findViewById(R.id.proxy_toggle).performClick();
        ServiceController<LinkService> service = AppRule.startRequestedService(app);
        AppRule.await("route running", () -> service.get().isRunning());
        activity.findViewById(R.id.open_telegram).performClick();
        Uri link = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("tg", link.getScheme());
        assertEquals(Prefs.secret(app), link.getQueryParameter("pass"));
        assertTrue(TelegramClient.exchange(Integer.parseInt(link.getQueryParameter("port")),
                link.getQueryParameter("user"), link.getQueryParameter("pass"),
                "venus.web.telegram.org"));
        AppRule.await("traffic seen", () -> service.get().stage == ConnectionStage.ACTIVE);
        AppRule.stop(service);
    }
}
