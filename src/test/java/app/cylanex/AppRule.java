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

    static void stop(ServiceController<LinkService> service) throws InterruptedException {
        service.destroy();
        await("service stopped", () -> LinkService.live == null);
    }
}
