package app.cylanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.cylanex.stubs.Host;

/** The host's part for every test: stand-ins ready, services started the way Android does. */
final class AppRule {
    private AppRule() {}

    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        return app;
    }

    /** Starts the service that the app last asked Android to start, and returns it. */
    static ServiceController<LinkService> startRequestedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LinkService.class, intent).create()
                .startCommand(0, 1);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible view under root whose text holds text (or whose hint starts with it). */
    static android.view.View find(android.view.View root, String text) {
        if (root instanceof android.widget.TextView view && view.isShown()
                && (view.getText().toString().contains(text)
                || String.valueOf(view.getHint()).startsWith(text))) return view;
        if (root instanceof android.view.ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                android.view.View found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static android.view.View dialogView(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no view «" + text + "» in the dialog");
        return found;
    }

    static void stop(ServiceController<LinkService> service) throws InterruptedException {
        service.destroy();
        await("service stopped", () -> LinkService.live == null);
    }
}
