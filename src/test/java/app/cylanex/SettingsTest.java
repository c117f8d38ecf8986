/*
 * Tests the settings screen against a running link. An invalid port is refused with a range
 * message, and a free port is then saved. A new password must make the SOCKS login fail with the
 * old secret and succeed with the new one. A second test checks that an http update site is
 * refused and the saved site is left as it was. Fields are found by the text they currently show.
 */
package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void portAndPasswordChangeWhatTelegramConnectsTo() throws Exception {
        Application app = AppRule.app();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toggle only asks for LinkService to start. AppRule.startRequestedService then runs
        // the service the activity requested.
        activity.findViewById(R.id.proxy_toggle).performClick();
        ServiceController<LinkService> service = AppRule.startRequestedService(app);
        AppRule.await("route running", () -> service.get().isRunning());
        View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Настройки").performClick();
        int oldPort = Prefs.localPort(app);
        // The port field is located by its current value, so the test reads the saved port first.
        EditText port = (EditText) AppRule.find(root, String.valueOf(oldPort));
        // 80 is below the accepted range of 1024 to 65535, so saving must show the range toast.
        port.setText("80");
        AppRule.find(root, "Сохранить порт").performClick();
        assertEquals("Порт должен быть от 1024 до 65535", ShadowToast.getTextOfLatestToast());
        int newPort;
        // Binding port 0 gets a free port from the system. The socket closes at the end of the
        // block, so the app can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            newPort = free.getLocalPort();
        }
        port.setText(String.valueOf(newPort));
        AppRule.find(root, "Сохранить порт").performClick();
        AppRule.await("port moved", () -> "Порт изменён".equals(ShadowToast.getTextOfLatestToast()));
        String oldSecret = Prefs.secret(app);
        AppRule.find(root, "Новый пароль").performClick();
        AppRule.await("password", () -> "Пароль обновлён".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(oldSecret, Prefs.secret(app));
        // Both calls go to the new port. The old secret must fail the SOCKS5 login, which proves
        // the port move and the password change both took effect.
        assertFalse(TelegramClient.exchange(newPort, "cylanex", oldSecret, "venus.web.telegram.org"));
        assertTrue(TelegramClient.exchange(newPort, "cylanex", Prefs.secret(app), "venus.web.telegram.org"));
        AppRule.stop(service);
    }

    @Test
    public void updateSiteMustBeAnHttpsOrigin() throws Exception {
        Application app = AppRule.app();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Настройки").performClick();
        // The site field is found by the current site value. That value is saved in before so the
        // test can check that the refused entry left it unchanged.
        EditText site = (EditText) AppRule.find(root, Updates.site(app));
        String before = Updates.site(app);
        site.setText("http://example.org/updates");
        AppRule.find(root, "Сохранить сайт").performClick();
        assertEquals("Нужен HTTPS-адрес сайта без пути", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Updates.site(app));
    }
}
