/*
 * Draws the home-screen connection widget from the running LinkService, or from saved stage and
 * profile when none is running. It builds square and wide layouts. It then hands the system either
 * size-mapped layouts on Android 12 and later or one landscape and one portrait choice on older
 * versions. refresh posts one pass over all widgets to the main thread, and a per-widget signature
 * of everything shown lets that pass skip unchanged widgets; system callbacks always redraw.
 * onDeleted drops the signatures of removed widgets.
 */
package app.cylanex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SizeF;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Виджет сам выбирает компоновку по размеру ячейки домашнего экрана.
 * На Android 12+ используются адаптивные раскладки по размерам. На старых
 * версиях отдельно подбираются раскладки для альбомной и портретной ориентации.
 */
public final class CylanexWidget extends AppWidgetProvider {
  static final String OPEN_CONNECTION = "app.cylanex.WIDGET_CONNECTION";
  static final String OPEN_TELEGRAM = "app.cylanex.WIDGET_TELEGRAM";

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Set while a refresh is posted but not yet run, so a burst of refresh calls collapses into one
   * pass.
   */
  private static final AtomicBoolean queued = new AtomicBoolean();
  /**
   * Last signature drawn per widget id; a missing entry means the next refresh draws that widget.
   */
  private static final SparseArray<String> rendered = new SparseArray<>();

  static void refresh(Context context) {
    if (!queued.compareAndSet(false, true)) return;
    // The posted task keeps the application context rather than a possibly shorter-lived caller
    // context.
    final Context app = context.getApplicationContext();
    MAIN.post(() -> {
      // Cleared before drawing, so a refresh requested during this pass schedules another one
      // instead of being dropped.
      queued.set(false);
      AppWidgetManager manager = AppWidgetManager.getInstance(app);
      if (manager == null) return;
      ComponentName component = new ComponentName(app, CylanexWidget.class);
      for (int id : manager.getAppWidgetIds(component)) {
        render(app, manager, id, manager.getAppWidgetOptions(id), false);
      }
    });
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) {
      // System callbacks pass force true, so views are sent even when the cached signature
      // matches.
      render(context, manager, id, manager.getAppWidgetOptions(id), true);
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                        int id, Bundle options) {
    render(context, manager, id, options, true);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    for (int id : ids) rendered.remove(id);
  }

  private static void render(Context context, AppWidgetManager manager, int id,
                             Bundle options, boolean force) {
    Configuration config = context.getResources().getConfiguration();
    float fontScale = config.fontScale;
    // Thresholds in dp grow only above normal font scale: at 1.3 the growth is 0.3, giving wide
    // 229 by 95, tall height 119 and compact height 109; scales at or below 1 keep 216, 90, 108
    // and 96.
    float growth = Math.max(0f, fontScale - 1f);
    int wideWidth = 216 + Math.round(44 * growth);
    int wideHeight = 90 + Math.round(17 * growth);
    int tallHeight = 108 + Math.round(36 * growth);
    int compactHeight = 96 + Math.round(42 * growth);
    // Min width with max height is the portrait size and max width with min height the landscape
    // size, so wideMin and tallMax judge portrait while wideMax and tallMin judge landscape; a
    // missing max falls back to the min.
    int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
        minWidth);
    int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
        minHeight);
    boolean android12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    boolean wideMin = minWidth >= wideWidth && maxHeight >= wideHeight;
    boolean wideMax = maxWidth >= wideWidth && minHeight >= wideHeight;
    // A height of 0 means the launcher gave no size, and the taller layout is chosen; a wide
    // layout needs tallHeight, while a square one needs only compactHeight.
    boolean tallMax = maxHeight == 0 || maxHeight >= (wideMin ? tallHeight : compactHeight);
    boolean tallMin = minHeight == 0 || minHeight >= (wideMax ? tallHeight : compactHeight);
    LinkService service = LinkService.live;
    boolean running = service != null;
    ConnectionStage stage = service != null ? service.stage
        : ConnectionStage.current(context);
    String profile = "";
    // Only wide layouts show the profile, so the name is looked up only when one may be used;
    // otherwise it stays empty in the signature too.
    if (android12 || wideMin || wideMax) {
      Profiles.Entry entry = service != null ? service.activeProfile()
          : Profiles.selected(context);
      if (entry != null) {
        profile = running && service.isBackupActive()
            ? "Резерв · " + entry.name
            : entry.name;
      }
    }
    boolean winter = WinterSnowKt.winterEnabled(context);
    // Joins every input that changes the drawn views, including theme and font scale, so an equal
    // signature means an identical widget.
    String signature = stage + ":" + running + ":" + winter + ":"
        + config.uiMode + ":" + fontScale + ":" + wideMin + ":"
        + wideMax + ":" + tallMax + ":" + tallMin + ":" + profile;
    if (!force && signature.equals(rendered.get(id))) return;

    int wave;
    switch (stage) {
      case STARTING:
      case ROUTING:
        wave = R.drawable.widget_wave_start;
        break;
      case WAITING:
      case ACTIVE:
      case IDLE:
        wave = R.drawable.widget_wave_ready;
        break;
      case ERROR:
        wave = R.drawable.widget_wave_error;
        break;
      default:
        wave = R.drawable.widget_wave_off;
        break;
    }
    // Empty when nothing runs and there is no error, which makes connectionViews hide the action
    // view.
    String action = running ? "Отключить"
        : stage == ConnectionStage.ERROR ? "Подробнее" : "";
    String primary = stage == ConnectionStage.ERROR
        ? stage.label : stage.widgetLabel;
    String toggle = running ? "Отключить"
        : stage == ConnectionStage.ERROR ? "Открыть приложение" : "Подключить";
    Intent home = new Intent().setClassName(context,
        context.getPackageName() + ".WidgetEntry")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent toggleIntent;
    // With an error and no service, a tap opens WidgetEntry with OPEN_CONNECTION; otherwise it
    // stops a running service or starts it as a foreground service. The widget id is the request
    // code, so each widget keeps its own PendingIntent.
    if (stage == ConnectionStage.ERROR && !running) {
      toggleIntent = PendingIntent.getActivity(context, id,
          new Intent(home).setAction(OPEN_CONNECTION),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      Intent toggleService = new Intent(context, LinkService.class)
          .setAction(running ? LinkService.STOP : LinkService.WIDGET);
      toggleIntent = running
          ? PendingIntent.getService(context, id, toggleService,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
          : PendingIntent.getForegroundService(context, id,
              toggleService,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    String description = "Волна. " + stage.label + ". " + toggle;

    // The two copies differ only in header: the plain one hides the title, the compact-named one
    // shows it, plus the snowflake in winter.
    RemoteViews square = connectionViews(context, R.layout.widget_square, wave,
        primary, action, description, toggleIntent);
    RemoteViews squareCompact = connectionViews(context, R.layout.widget_square,
        wave, primary, action, description, toggleIntent);
    square.setViewVisibility(R.id.widget_title, View.GONE);
    squareCompact.setViewVisibility(R.id.widget_title, View.VISIBLE);
    squareCompact.setViewVisibility(R.id.widget_snowflake,
        winter ? View.VISIBLE : View.GONE);

    RemoteViews wide = null;
    RemoteViews wideCompact = null;
    if (android12 || wideMin || wideMax) {
      wide = connectionViews(context, R.layout.widget_wide, wave,
          primary, action, description, toggleIntent);
      wideCompact = connectionViews(context, R.layout.widget_wide, wave,
          primary, action, description, toggleIntent);
      PendingIntent openTelegram = PendingIntent.getActivity(context, id,
          new Intent(home).setAction(OPEN_TELEGRAM),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      String profileLabel = profile.isEmpty() ? "Профиль не выбран" : profile;
      String profileDescription = profile.isEmpty()
          ? profileLabel : "Профиль. " + profile;
      for (RemoteViews wideVariant : new RemoteViews[] {wide, wideCompact}) {
        wideVariant.setTextViewText(R.id.widget_profile, profileLabel);
        wideVariant.setContentDescription(R.id.widget_profile, profileDescription);
        wideVariant.setOnClickPendingIntent(R.id.widget_telegram, openTelegram);
      }
      wide.setViewVisibility(R.id.widget_title, View.GONE);
      wideCompact.setViewVisibility(R.id.widget_title, View.VISIBLE);
      wideCompact.setViewVisibility(R.id.widget_snowflake,
          winter ? View.VISIBLE : View.GONE);
    }

    RemoteViews views;
    // The system chooses among these by the widget's current size in dp; wide and wideCompact are
    // never null here because the wide branch always runs on Android 12.
    if (android12) {
      Map<SizeF, RemoteViews> sizes = new LinkedHashMap<>();
      sizes.put(new SizeF(1f, 1f), square);
      sizes.put(new SizeF(1f, compactHeight), squareCompact);
      sizes.put(new SizeF(wideWidth, wideHeight), wide);
      sizes.put(new SizeF(wideWidth, tallHeight), wideCompact);
      views = new RemoteViews(sizes);
    } else {
      // Each orientation picks a wide layout only if its own check passed, so a null wide layout
      // is never chosen; identical picks send one object, otherwise the first argument is the
      // landscape one.
      RemoteViews tallVariant = tallMax
          ? (wideMin ? wideCompact : squareCompact)
          : (wideMin ? wide : square);
      RemoteViews shortVariant = tallMin
          ? (wideMax ? wideCompact : squareCompact)
          : (wideMax ? wide : square);
      views = tallVariant == shortVariant
          ? tallVariant : new RemoteViews(shortVariant, tallVariant);
    }
    manager.updateAppWidget(id, views);
    // Stored only after the update, so a later refresh with the same signature skips this widget.
    rendered.put(id, signature);
  }

  private static RemoteViews connectionViews(Context context,
                                             int layout,
                                             int wave,
                                             String primary,
                                             String action,
                                             String description,
                                             PendingIntent toggleIntent) {
    // Each call builds fresh views, so the two copies of a layout can be changed separately.
    RemoteViews views = new RemoteViews(context.getPackageName(), layout);
    views.setImageViewResource(R.id.widget_wave, wave);
    views.setTextViewText(R.id.widget_status, primary);
    views.setTextViewText(R.id.widget_action, action);
    views.setViewVisibility(R.id.widget_action, action.isEmpty()
        ? View.GONE : View.VISIBLE);
    views.setContentDescription(R.id.widget_toggle, description);
    views.setOnClickPendingIntent(R.id.widget_toggle, toggleIntent);
    return views;
  }
}
