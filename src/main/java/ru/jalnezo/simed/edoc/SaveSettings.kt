/*
 * Copies values held in Compose state objects into a DataStore preferences object under the
 * SettingsManager keys and sets INIT to true. Only the passed preferences are changed; they are
 * stored when the caller's DataStore edit commits them.
 */
package ru.jalnezo.simed.edoc

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.utils.JsonUtils

internal fun saveSettings(
    preferences: MutablePreferences,
    serverUrl: MutableState<String>, sendersList: MutableState<List<String>>,
    pollInterval: MutableIntState, cancelPollInterval: MutableIntState, adsScrollInterval: MutableIntState
) {
    preferences[SettingsManager.INIT] = true
    preferences[SettingsManager.SERVER_URL] = serverUrl.value
    // The list is written as one JSON string through JsonUtils, so this key holds a string, not a
    // list.
    preferences[SettingsManager.SENDERS_LIST] = JsonUtils.toJson(sendersList.value)
    preferences[SettingsManager.POLL_INTERVAL] = pollInterval.intValue
    preferences[SettingsManager.SIGN_CANCEL_POLL_INTERVAL] = cancelPollInterval.intValue
    preferences[SettingsManager.ADS_INTERVAL] = adsScrollInterval.intValue
}
