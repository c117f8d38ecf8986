/*
 * Defines each guide step with a Russian title and hint shown to the user. The hints refer to
 * on-screen button and card names in guillemets. Lesson arranges these constants into two ordered
 * sequences: the first six entries form the connection-and-messaging lesson, and the last three
 * form the profile import lesson.
 */
package app.cylanex

enum class GuideStep(val title: String, val hint: String) {
    /**
     * POWER through READ are used, in this order, by the non-importing lesson.
     */
    POWER(
        "Включите прокси",
        "Нажмите кнопку питания на главном экране «Волны».",
    ),
    OPEN(
        "Перейдите в Telegram",
        "Нажмите «Открыть Telegram». «Волна» передаст приложению адрес и пароль прокси.",
    ),
    PROXY(
        "Подтвердите подключение",
        "Подтвердите прокси в Telegram. Если он уже добавлен, нажмите «Далее».",
    ),
    SEND(
        "Попробуйте отправить",
        "Нажмите стрелку рядом с сообщением. Это учебный чат, сообщение никуда не уйдёт.",
    ),
    SENT(
        "Сообщение отправлено",
        "Одна галочка — сообщение в облаке Telegram. Нажмите на сообщение, чтобы увидеть, как выглядит прочитанное.",
    ),
    READ(
        "Сообщение прочитано",
        "В личном чате две галочки означают, что собеседник открыл переписку и прочитал сообщение.",
    ),
    /**
     * PROFILE, ADD and IMPORT make up the importing lesson.
     */
    PROFILE(
        "Откройте список",
        "На главном экране «Волны» нажмите карточку «Профиль». Название профиля у вас может отличаться.",
    ),
    ADD(
        "Добавьте профиль",
        "Под списком профилей нажмите «Добавить профиль».",
    ),
    IMPORT(
        "Вставьте ссылку",
        "Вставьте ссылку VLESS, Hysteria 2 или HTTPS-подписку и нажмите «Импортировать».",
    ),
}
