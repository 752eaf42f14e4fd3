/*
 * Holds the app's settings in one Preferences DataStore and reads them back as plain values. Each
 * getter waits in runBlocking for the first snapshot of the store's data flow, which blocks the
 * calling thread until the read finishes. When a key was never written, the getter falls back to
 * an app resource, a default color scheme or an empty list. Whatever writes these keys must use
 * the same types as the readers here.
 */
package ru.jalnezo.simed.edoc.settings

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.ui.theme.colorSchemeFromJson
import ru.jalnezo.simed.edoc.ui.theme.getDefaultColorScheme
import ru.jalnezo.simed.edoc.utils.ImageUtils
import ru.jalnezo.simed.edoc.utils.JsonUtils

// The app's one settings store.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Each key below is typed, so writing a value of another type under the same name will not match
 * these readers.
 */
object SettingsManager {
    // Состояние инициализации клиента
    val INIT = booleanPreferencesKey("initialized")

    // Токен авторизации
    val AUTH_TOKEN = stringPreferencesKey("auth_token")

    // Основной сервер, с которым связываемся
    val SERVER_URL = stringPreferencesKey("server_url")

    // Список наименований отправителей, уведомления от которых следует отображать
    val SENDERS_LIST = stringPreferencesKey("senders")

    // Интервал между опросом сервера
    val POLL_INTERVAL = intPreferencesKey("poll_interval")

    // Интервал опроса сервера об отмене подписи
    val SIGN_CANCEL_POLL_INTERVAL = intPreferencesKey("sign_cancel_poll_interval")

    // Цветовая схема
    val COLOR_SCHEME = stringPreferencesKey("color_scheme")

    // Иконка приложения
    val APP_ICON = stringPreferencesKey("app_icon")

    // Интервал прокрутки рекламы
    val ADS_INTERVAL = intPreferencesKey("ads_interval")


    // Широковещательное сообщение об обновлении настроек
    val SETTINGS_UPDATED_BROADCAST = "ru.jalnezo.simed.edoc.SETTINGS_UPDATED"

    // Returns false both when the flag was stored as false and when it was never stored.
    fun isInitialized(context: Context) = runBlocking {
        context.dataStore.data.first()[INIT] == true
    }

    // The stored value is JSON array text, parsed by JsonUtils.fromJsonArray; a missing key gives
    // an empty list.
    fun getSenders(context: Context): List<String> {
        return runBlocking {
            context.dataStore.data.first()[SENDERS_LIST]?.let(
                JsonUtils::fromJsonArray
            ) ?: listOf()
        }
    }

    // A stored value always wins; only a missing key reads the integer resource.
    fun getPollInterval(context: Context) = runBlocking {
        context.dataStore.data.first()[POLL_INTERVAL] ?: context.resources.getInteger(R.integer.poll_interval_secs)
    }

    fun getSignCancelPollInterval(context: Context) = runBlocking {
        context.dataStore.data.first()[SIGN_CANCEL_POLL_INTERVAL] ?: context.resources.getInteger(R.integer.sign_cancel_poll_interval_secs)
    }

    // When the key is absent, or decoding gives null, the bundled app_bar_logo drawable is loaded
    // instead.
    fun getAppIcon(context: Context) = runBlocking {
        context.dataStore.data.first()[APP_ICON]?.let {
            ImageUtils.fromBase64(it)
        } ?: ImageBitmap.imageResource(context.resources, R.drawable.app_bar_logo)
    }

    // A stored JSON scheme replaces the whole default; a missing key falls back to
    // getDefaultColorScheme.
    fun getColorScheme(context: Context) = runBlocking {
        context.dataStore.data.first()[COLOR_SCHEME]?.let {
            colorSchemeFromJson(it)
        } ?: getDefaultColorScheme(context)
    }

    // Follows the same fallback rule as getPollInterval.
    fun getAdsScrollInterval(context: Context) = runBlocking {
        context.dataStore.data.first()[ADS_INTERVAL] ?: context.resources.getInteger(R.integer.ads_scroll_interval_secs)
    }
}
