package ru.jalnezo.simed.edoc.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simed.edoc.api.ApiClient
import ru.jalnezo.simed.edoc.api.ApiService
import ru.jalnezo.simed.edoc.api.requests.GetAdvertisingRequest
import ru.jalnezo.simed.edoc.constants.AdsOrientation
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.utils.ImageUtils

/**
 * Loads promotion images for one orientation and refetches them only when the server hashes differ
 * from those of the last load.
 */
class PromotionsViewModel(application: Application) : AndroidViewModel(application) {
    private var api: ApiService = ApiClient.getService(application)
    private val scope = CoroutineScope(Dispatchers.IO)

    private val _isLoading = MutableStateFlow(true)
    private val _error = MutableStateFlow<String?>(null)
    private val _list = MutableStateFlow<List<ImageBitmap>>(emptyList())
    private val _hashes = MutableStateFlow<List<String?>>(emptyList())
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val list: StateFlow<List<ImageBitmap>> = _list.asStateFlow()

    // Rebuilds the API client when the server settings change
    private val settingsUpdatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null)
                return

            api = ApiClient.updateBaseUrl(application)
        }
    }

    fun registerReceivers() {
        ContextCompat.registerReceiver(
            getApplication(),
            settingsUpdatesReceiver,
            IntentFilter(SettingsManager.SETTINGS_UPDATED_BROADCAST),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(settingsUpdatesReceiver)
        scope.cancel()
    }

    fun updatePromotions(orientation: AdsOrientation) {
        // Set before launching so observers see loading and a cleared error at once.
        _isLoading.value = true
        _error.value = null
        // The saved server URL, even when this screen shows before the broadcast of a save arrives.
        api = ApiClient.updateBaseUrl(getApplication())
        scope.launch {
            try {
                // A false result, including a failed hash check, keeps the current list and
                // reports no error.
                if (isNeedUpdate(orientation)) {
                    val response = api.getAdvertising(GetAdvertisingRequest(orientation.value))
                    if (response.isSuccess) {
                        // Hashes and images are both mapped from response.ads, so they line up by
                        // index. A null decode throws here and is reported through the catch below,
                        // before the hashes are kept, so the next check fetches the images again.
                        _list.value = response.ads.map { ads -> ImageUtils.fromBase64(ads.ads)!! }
                        _hashes.value = response.ads.map { ad -> ad.hash }
                    } else {
                        _error.value = response.errorMessage ?: "неизвестная ошибка"
                    }
                }
            } catch (e: Exception) {
                Log.e("EDOC", "Failed to fetch promotions: ${e.message}")
                // The NullPointerException of a failed decode has no message.
                _error.value = e.message ?: e.toString()
            } finally {
                // Runs on every path, including when no update was needed.
                _isLoading.value = false
            }
        }
    }

    // Compares server-side hashes with the cached ones; on failure reports no update needed
    private suspend fun isNeedUpdate(orientation: AdsOrientation): Boolean {
        try {
            val response = api.getAdvertisingHash(GetAdvertisingRequest(orientation.value))
            if (response.isSuccess) {
                // Ordered list comparison: the cache starts empty, so the first load fetches
                // images only when the server reports at least one hash.
                return response.hashes != _hashes.value
            } else {
                throw Exception(response.errorMessage ?: "неизвестная ошибка")
            }
        } catch (ex: Exception) {
            Log.e("EDOC", "Failed to fetch promotion hashes: ${ex.message}")
            return false
        }
    }
}
