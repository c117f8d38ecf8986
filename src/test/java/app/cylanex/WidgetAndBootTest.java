/*
 * Tests the home-screen widget and the boot receiver. The widget must show the OFF label, start
 * LinkService from its toggle, and redraw its action text once the route runs. At boot,
 * LinkService must start only when both the "boot" and "wanted" preferences are true.
 */
package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndBootTest {
    @Test
    public void widgetShowsTheStageAndItsToggleStartsTheService() throws Exception {
        Application app = AppRule.app();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates the widget with the square layout and inflates its current RemoteViews.
        int id = widgets.createWidget(CylanexWidget.class, R.layout.widget_square);
        View widget = widgets.getViewFor(id);
        assertEquals(ConnectionStage.OFF.widgetLabel,
                ((TextView) widget.findViewById(R.id.widget_status)).getText().toString());
        widget.findViewById(R.id.widget_toggle).performClick();
        // Runs the work the click posted to the main looper, so the service request exists before
        // it is started.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<LinkService> service = AppRule.startRequestedService(app);
        AppRule.await("route running", () -> service.get().isRunning());
        // The widget is inflated again on each poll, because a redraw produces new views rather
        // than changing the old ones.
        AppRule.await("widget redrawn", () -> "Отключить".equals(((TextView) widgets.getViewFor(id)
                .findViewById(R.id.widget_action)).getText().toString()));
        AppRule.stop(service);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenBothSettingsAreOn() throws Exception {
        Application app = AppRule.app();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Prefs.get(app).edit().putBoolean("boot", true).apply();
        new BootReceiver().onReceive(app, boot);
        // With only "boot" set, no service may be started; getNextStartedService also takes that
        // request off the queue.
        assertNull(shadowOf(app).getNextStartedService());
        // Once "wanted" is set as well, the same broadcast must start LinkService.
        Prefs.get(app).edit().putBoolean("wanted", true).apply();
        new BootReceiver().onReceive(app, boot);
        assertEquals(LinkService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
