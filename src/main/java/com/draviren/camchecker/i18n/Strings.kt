/*
 * The app's texts in English and Russian, looked up by key. The chosen language is kept in
 * SharedPreferences and loaded by init at app start; {name} placeholders are filled from the pairs
 * given to t. A key with no Russian text falls back to English, and a key with no text at all
 * shows as the key itself.
 */
package com.draviren.camchecker.i18n

import android.content.Context

/**
 * Holds one process-wide language for the whole app. t reads it on every call, so text already
 * built keeps the old language after setLanguage, and only later calls to t see the new choice.
 */
object Strings {
    /**
     * The preferences file and the key inside it share the same text. init and setLanguage both go
     * through this pair, so changing either constant in one place only would make the stored
     * choice unreadable at the next start.
     */
    private const val PREFERENCES = "language"
    /**
     * setLanguage only ever stores "RU" or "EN" under this key, but init takes whatever string it
     * finds there.
     */
    private const val KEY = "language"

    /**
     * "EN" or "RU". Volatile because background work (the sync phase) reads texts off the main
     * thread.
     */
    @Volatile
    var language: String = "EN"
        /**
         * Only init and setLanguage assign it, so code outside the object can't set a language
         * directly and must go through those two.
         */
        private set

    /** Loads the stored language; English until one is chosen. */
    fun init(context: Context) {
        // A missing key gives "EN". The stored value is not normalised here: any value other than
        // "RU" still behaves as English, because t compares only against "RU".
        language = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null) ?: "EN"
    }

    /**
     * Anything but "RU" counts as English. The choice is written at once, so it survives a restart.
     */
    fun setLanguage(context: Context, language: String) {
        // The match is exact and case-sensitive. For example, "RU" gives "RU", but "ru" or "DE"
        // gives "EN". Only these two values are ever stored or kept.
        val chosen = if (language == "RU") "RU" else "EN"
        // apply() updates the in-memory preferences at once and writes the file in the background.
        // A later init in the same process therefore reads the new choice even before the file is
        // written.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, chosen).apply()
        // The parameter of the same name shadows the property, so this. is needed to assign the
        // volatile field. Worker threads read this field through t.
        this.language = chosen
    }

    /**
     * Example: t("online_count", "count" to 3) gives "3 online". Placeholders without a pair stay
     * as written.
     */
    fun t(key: String, vararg args: Pair<String, Any?>): String {
        // This is the fallback chain: the Russian text (only while language is "RU"), then the
        // English text, then the key itself. Returning the key skips the placeholder step, so its
        // arguments are not applied. For example, with "RU", "menu" gives "Меню", and an unlisted
        // key "foo" gives "foo".
        val text = (if (language == "RU") russian[key] else null) ?: english[key] ?: return key
        // The pairs are applied in the order given, and each one replaces every occurrence of its
        // {name}. A null value becomes the text "null". Because later pairs run over earlier
        // results, a value that itself contains "{site}" is replaced again by a following "site"
        // pair. For example, "Open {name} on {site}" with "name" to "A" and "site" to "B" gives
        // "Open A on B".
        return args.fold(text) { result, (name, value) -> result.replace("{$name}", value.toString()) }
    }

    /**
     * This is the fallback for every lookup, so a key listed only here still shows, in English,
     * while Russian is chosen. Placeholder names in braces must match the names that callers pass
     * to t. With mapOf, a key that appears twice keeps only its later text, without any error.
     */
    private val english = mapOf(
        // Main screen
        "menu" to "Menu",
        "online_count_description" to "Tracked models online",
        "online_label" to "ONLINE",
        "online_count" to "{count} online",
        "catalog_not_received" to "Catalog not received yet",
        "updated_minutes" to "Updated {minutes} min ago",
        "site_summary" to "{sites} sites: {complete} complete, {partial} partial",
        "app_update_available" to "Version {version} is available. Tap to download.",
        "your_models" to "YOUR MODELS",
        "refresh" to "Refresh",
        "updating" to "Updating…",
        "waiting_update" to "Waiting to update…",
        "partial_sites" to "Incomplete data from: {sites}",
        "missing_sites" to "No data from: {sites}",
        "catalog_stale" to "The catalog is more than an hour old",
        "notifications_android_disabled" to "Notifications are turned off for the app in Android settings",
        "first_catalog_loading" to "Loading the first catalog…",
        "catalog_download_failed" to "Could not download the catalog. Check the connection and tap Refresh.",
        "initial_import_pending" to "Importing the model database…",
        "no_saved_models" to "No saved models",
        "no_online_matches" to "None of your models is online now",
        "model_database" to "Model database",
        "recording_storage_permission" to "Recording needs permission to write to storage",
        "choose_site" to "Choose a site",
        "cancel" to "Cancel",
        "browser_not_found" to "No app can open this link",
        // List rows
        "favorite_add_named" to "Add {name} to favourites",
        "favorite_remove_named" to "Remove {name} from favourites",
        "open_site_named" to "Open {name} on {site}",
        "play_named" to "Play {name}",
        "checking_streams" to "Checking streams…",
        "no_streams" to "No stream to play",
        // Video panels
        "select_stream_named" to "Select the stream of {name}",
        "retry_stream_named" to "Retry the stream of {name}",
        "fullscreen_named" to "Full screen: {name}",
        "exit_fullscreen_named" to "Exit full screen: {name}",
        "close_stream_named" to "Close the stream of {name}",
        "recording_start_named" to "Start recording {name}",
        "recording_pause_named" to "Pause recording {name}",
        "recording_resume_named" to "Resume recording {name}",
        "recording_stop_named" to "Stop recording {name}",
        "recording_duration_named" to "Recording {name}: {time}",
        "stream_restarting" to "Restarting",
        "stream_selected" to "Selected",
        "stream_not_selected" to "Not selected",
        "backend_stream_retry_hint" to "The stream stopped. Tap to retry.",
        "backend_player_error" to "Player error: {code}",
        "backend_stream_restart_failed" to "The stream could not be restarted",
        // Model database
        "database_name_hint" to "Model name",
        "database_add" to "Add",
        "database_add_refused" to "The name is empty or already in the list",
        "database_online" to "online",
        "database_offline" to "offline",
        "database_remove" to "Remove",
        // Sync, notifications and recordings
        "sync_phase_catalog" to "Downloading the catalog…",
        "sync_phase_import" to "Importing the model database…",
        "sync_failed" to "Update failed: {reason}",
        "notification_channel_online" to "Models online",
        "notification_model_online" to "{name} is online",
        "recording_stream_lost" to "Recording paused: the stream was lost",
        "recording_disk_full" to "Recording stopped: the storage is full",
        "recording_failed" to "Recording failed",
        // Settings
        "back" to "Back",
        "settings_title" to "Settings",
        "notifications_title" to "Notifications",
        "notifications_enable" to "Notify when a model comes online",
        "notifications_only_favorites" to "Only for favourites",
        "settings_streams" to "Streams",
        "settings_stream_feed" to "Feed: one stream under another",
        "settings_stream_grid" to "Grid: several streams side by side",
        "settings_grid_columns" to "Columns",
        "settings_grid_hint" to "In the grid, tap a stream to select it for the recording controls.",
        "settings_pause_other_recordings" to "Pause other recordings in full screen",
        "settings_resume_other_recordings" to "Resume them after full screen",
        "settings_recording_folder" to "Recording folder",
        "settings_recording_folder_default" to "The app's own folder",
        "settings_choose_recording_folder" to "Choose folder",
        "settings_reset_recording_folder" to "Reset",
        "settings_recording_folder_error" to "This folder can't be used for recordings",
        "settings_language" to "Language",
        "settings_language_english" to "English",
        "settings_language_russian" to "Русский",
    )

    /**
     * Callers pass the same pairs whatever the language, so the placeholder names here must be the
     * same as in English, even where word order differs. For example, t("online_count", "count" to
     * 3) gives "В сети: 3" here and "3 online" in English.
     */
    private val russian = mapOf(
        // Главный экран
        "menu" to "Меню",
        "online_count_description" to "Отслеживаемых моделей в сети",
        "online_label" to "В СЕТИ",
        "online_count" to "В сети: {count}",
        "catalog_not_received" to "Каталог ещё не получен",
        "updated_minutes" to "Обновлено {minutes} мин. назад",
        "site_summary" to "Сайтов: {sites}, полностью: {complete}, частично: {partial}",
        "app_update_available" to "Доступна версия {version}. Нажмите, чтобы скачать.",
        "your_models" to "ВАШИ МОДЕЛИ",
        "refresh" to "Обновить",
        "updating" to "Обновление…",
        "waiting_update" to "Ожидание обновления…",
        "partial_sites" to "Неполные данные с сайтов: {sites}",
        "missing_sites" to "Нет данных с сайтов: {sites}",
        "catalog_stale" to "Каталогу больше часа",
        "notifications_android_disabled" to "Уведомления для приложения выключены в настройках Android",
        "first_catalog_loading" to "Загружается первый каталог…",
        "catalog_download_failed" to "Не удалось загрузить каталог. Проверьте подключение и нажмите «Обновить».",
        "initial_import_pending" to "Импортируется база моделей…",
        "no_saved_models" to "Нет сохранённых моделей",
        "no_online_matches" to "Сейчас никого из ваших моделей нет в сети",
        "model_database" to "База моделей",
        "recording_storage_permission" to "Для записи нужно разрешение на запись в хранилище",
        "choose_site" to "Выберите сайт",
        "cancel" to "Отмена",
        "browser_not_found" to "Нет приложения, которое может открыть ссылку",
        // Строки списка
        "favorite_add_named" to "Добавить {name} в избранное",
        "favorite_remove_named" to "Убрать {name} из избранного",
        "open_site_named" to "Открыть {name} на {site}",
        "play_named" to "Смотреть {name}",
        "checking_streams" to "Проверка трансляций…",
        "no_streams" to "Нет трансляции для просмотра",
        // Видеопанели
        "select_stream_named" to "Выбрать трансляцию {name}",
        "retry_stream_named" to "Повторить трансляцию {name}",
        "fullscreen_named" to "Во весь экран: {name}",
        "exit_fullscreen_named" to "Выйти из полноэкранного режима: {name}",
        "close_stream_named" to "Закрыть трансляцию {name}",
        "recording_start_named" to "Начать запись {name}",
        "recording_pause_named" to "Приостановить запись {name}",
        "recording_resume_named" to "Продолжить запись {name}",
        "recording_stop_named" to "Остановить запись {name}",
        "recording_duration_named" to "Запись {name}: {time}",
        "stream_restarting" to "Перезапуск",
        "stream_selected" to "Выбрано",
        "stream_not_selected" to "Не выбрано",
        "backend_stream_retry_hint" to "Трансляция прервалась. Нажмите, чтобы повторить.",
        "backend_player_error" to "Ошибка плеера: {code}",
        "backend_stream_restart_failed" to "Не удалось перезапустить трансляцию",
        // База моделей
        "database_name_hint" to "Имя модели",
        "database_add" to "Добавить",
        "database_add_refused" to "Имя пустое или уже есть в списке",
        "database_online" to "в сети",
        "database_offline" to "не в сети",
        "database_remove" to "Удалить",
        // Синхронизация, уведомления и записи
        "sync_phase_catalog" to "Загрузка каталога…",
        "sync_phase_import" to "Импорт базы моделей…",
        "sync_failed" to "Не удалось обновить: {reason}",
        "notification_channel_online" to "Модели в сети",
        "notification_model_online" to "{name} в сети",
        "recording_stream_lost" to "Запись приостановлена: трансляция потеряна",
        "recording_disk_full" to "Запись остановлена: хранилище заполнено",
        "recording_failed" to "Ошибка записи",
        // Настройки
        "back" to "Назад",
        "settings_title" to "Настройки",
        "notifications_title" to "Уведомления",
        "notifications_enable" to "Сообщать, когда модель выходит в сеть",
        "notifications_only_favorites" to "Только об избранных",
        "settings_streams" to "Трансляции",
        "settings_stream_feed" to "Лента: трансляции одна под другой",
        "settings_stream_grid" to "Сетка: несколько трансляций рядом",
        "settings_grid_columns" to "Столбцы",
        "settings_grid_hint" to "В сетке нажмите на трансляцию, чтобы выбрать её для управления записью.",
        "settings_pause_other_recordings" to "Приостанавливать другие записи в полноэкранном режиме",
        "settings_resume_other_recordings" to "Возобновлять их после выхода из полноэкранного режима",
        "settings_recording_folder" to "Папка для записей",
        "settings_recording_folder_default" to "Собственная папка приложения",
        "settings_choose_recording_folder" to "Выбрать папку",
        "settings_reset_recording_folder" to "Сбросить",
        "settings_recording_folder_error" to "Эту папку нельзя использовать для записей",
        "settings_language" to "Язык",
        "settings_language_english" to "English",
        "settings_language_russian" to "Русский",
    )
}
