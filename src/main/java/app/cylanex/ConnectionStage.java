/*
 * Lists the connection states, each with a full label and a shorter widget label; current() gives
 * the live service's stage, or falls back to OFF or ERROR.
 */
package app.cylanex;

import android.content.Context;

enum ConnectionStage {
  OFF("Не подключено", "Подключить"),
  STARTING("Запускаем прокси", "Подключаемся…"),
  ROUTING("Прокси запущен", "Ищем маршрут"),
  WAITING("Ждём Telegram", "Ждём Telegram"),
  ACTIVE("Telegram передаёт данные", "Telegram на связи"),
  IDLE("Telegram подключался", "Прокси готов"),
  ERROR("Нет соединения", "Подробнее");
  final String label, widgetLabel;
  ConnectionStage(String label, String widgetLabel) { this.label = label; this.widgetLabel = widgetLabel; }
  static ConnectionStage current(Context context) {
    // With no live service, a non-empty saved last_error gives ERROR and an empty or missing one
    // gives OFF.
    LinkService service = LinkService.live;
    if (service != null) return service.stage;
    return Prefs.get(context).getString("last_error", "").isEmpty() ? OFF : ERROR;
  }
}
