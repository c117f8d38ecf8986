package app.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity launch() throws Exception {
        AppRule.app();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void openTelegramWithoutConnectionAsksToConnectFirst() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.open_telegram).performClick();
        assertEquals("Сначала запустите подключение", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void guideStepsThroughBothLessons() throws Exception {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        AppRule.find(root, "Как пользоваться").performClick();
        // A hint may name «Далее» too, so the button beside «Назад» is pressed.
        for (int step = 1; step < 6; step++) {
            ((ViewGroup) AppRule.dialogView("Назад").getParent()).getChildAt(1).performClick();
        }
        AppRule.dialogView("Шаг 6 из 6");
        AppRule.dialogView(GuideStep.READ.getTitle());
        AppRule.dialogView("Назад").performClick();
        AppRule.dialogView("Шаг 5 из 6");
        AppRule.find(root, "Как добавить профиль").performClick();
        AppRule.dialogView("Далее").performClick();
        AppRule.dialogView("Далее").performClick();
        AppRule.dialogView("Шаг 3 из 3");
        assertTrue(AppRule.dialogView("vless://") instanceof GuideInput);
        AppRule.dialogView("Готово").performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveScreenOpensAndDrawsToTheEnd() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRule.find(activity.getWindow().getDecorView(), "Волна").performClick();
        Intent wave = shadowOf(activity).getNextStartedActivity();
        ActivityController<WaveEasterEggActivity> screen =
                Robolectric.buildActivity(WaveEasterEggActivity.class, wave).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View scene = screen.get().getWindow().getDecorView();
        scene.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scene.layout(0, 0, 200, 300);
        Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(picture));
        assertTrue(picture.getPixel(100, 290) != picture.getPixel(100, 10));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void winterSnowRunsOnlyWhileWinterIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.get(app).edit().putBoolean("winter_always", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup()
                .windowFocusChanged(true).get();
        WinterSnow snow = activity.findViewById(R.id.tab_connection);
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        snow.layout(0, 0, 100, 100);
        snow.draw(new Canvas(picture));
        SystemClock.sleep(100);
        assertTrue(snow.elapsedMillis() > 0);
        Prefs.get(app).edit().putBoolean("winter", false).apply();
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup()
                .windowFocusChanged(true).get();
        WinterSnow still = plain.findViewById(R.id.tab_connection);
        still.layout(0, 0, 100, 100);
        still.draw(new Canvas(picture));
        SystemClock.sleep(100);
        assertEquals(0, still.elapsedMillis());
    }

    @Test
    public void crashReportListsAppFramesAndIsCleared() throws Exception {
        Application app = AppRule.app();
        Thread.UncaughtExceptionHandler previous = (thread, error) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        app.onCreate();
        Exception crash = null;
        try {
            ProfileVault.open("plain");
        } catch (Exception error) {
            crash = error;
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        String report = CrashReport.read(app);
        assertNotNull(report);
        assertTrue(report.contains("app.cylanex.ProfileVault.open"));
        MainActivity activity = launch();
        AppRule.find(activity.getWindow().getDecorView(), "Настройки").performClick();
        View root = activity.getWindow().getDecorView();
        assertTrue(((TextView) AppRule.find(root, "Волна · отчёт о сбое")).getText().toString()
                .contains("ProfileVault.open"));
        AppRule.find(root, "Удалить отчёт").performClick();
        assertNull(CrashReport.read(app));
        assertNotNull(AppRule.find(root, "Отчётов о сбоях нет"));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
