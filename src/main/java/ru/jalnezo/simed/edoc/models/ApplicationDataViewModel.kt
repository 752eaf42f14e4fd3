/*
 * Holds all UI state for a document-signing flow as StateFlows: theme colors and icon, the pack of
 * documents fetched from the server, the selected file's decoded bytes, and the outcome of sign
 * and decline requests. A single collector started by startPolling watches the poll mode and,
 * depending on the mode, queries the server repeatedly until documents arrive or the signing is
 * cancelled, then switches back to Idle. Settings changes arrive by broadcast and replace the
 * intervals, the senders and the API client. onCleared unregisters the receiver that
 * registerReceivers adds. It also cancels the IO scope that runs all network and decoding work.
 */
package ru.jalnezo.simed.edoc.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Base64
import android.util.Log
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.api.ApiClient
import ru.jalnezo.simed.edoc.api.requests.CancelSigningRequest
import ru.jalnezo.simed.edoc.api.requests.CheckDocumentStateRequest
import ru.jalnezo.simed.edoc.api.requests.GetDocumentsForSigningRequest
import ru.jalnezo.simed.edoc.api.requests.SendSignedDocumentRequest
import ru.jalnezo.simed.edoc.constants.DocumentState
import ru.jalnezo.simed.edoc.entities.Document
import ru.jalnezo.simed.edoc.entities.PackInfo
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.settings.dataStore
import ru.jalnezo.simed.edoc.ui.theme.getDefaultColorScheme
import ru.jalnezo.simed.edoc.utils.ImageUtils
import java.util.concurrent.ConcurrentHashMap

class ApplicationDataViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every launch in this class uses this scope. Cancelling it in onCleared stops the poll
     * collector, pending requests and pending decodes.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * This is a var because the settings receiver and updateColorScheme replace it. Each request
     * reads whichever client is current at call time.
     */
    private var api = ApiClient.getService(application)

    private val _colorScheme = MutableStateFlow(getDefaultColorScheme(application))
    private val _appIcon = MutableStateFlow(getDefaultAppIcon(application))
    private val _loadError = MutableStateFlow<String?>(null)
    private val _fileError = MutableStateFlow<String?>(null)
    private val _fileList = MutableStateFlow<List<Document>>(emptyList())
    private val _currentFile = MutableStateFlow<ByteArray?>(null)
    /**
     * Keys are indexes into _fileList, so the map is cleared whenever a new list arrives. Decode
     * coroutines write to it from IO threads while setCurrentFile reads it on the caller's thread.
     */
    private val _fileCache = ConcurrentHashMap<Int, ByteArray>() // Кэш ленивого декодирования Base64
    /**
     * -1 means nothing is selected. The decode coroutine compares against this field to drop
     * results for a file that is no longer selected.
     */
    @Volatile private var _currentFileIdx = -1

    /**
     * Nothing sets this back to false, so startPolling launches the mode collector at most once
     * per view model.
     */
    private val _isRunning = MutableStateFlow(false)
    private var _pollMode = MutableStateFlow(PollMode.Idle)
    /**
     * Settings store seconds, so a stored 5 becomes 5000 ms here.
     */
    private var _pollIntervalMs = SettingsManager.getPollInterval(application) * 1000L
    private var _signCancelPollIntervalMs = SettingsManager.getSignCancelPollInterval(application) * 1000L
    private var _senders = SettingsManager.getSenders(application)
    private var _isReady = MutableStateFlow(false)

    private var _packInfo = MutableStateFlow<PackInfo?>(null)
    private val _isSendingData = MutableStateFlow(false)
    private val _isSignSuccess = MutableStateFlow(false)
    private val _isDeclineSuccess = MutableStateFlow(false)
    private val _sendError = MutableStateFlow<String?>(null)
    private val _isSignCancelled = MutableStateFlow(false)
    private val _isColorSchemeLoading = MutableStateFlow(false)

    val fileList = _fileList.asStateFlow()
    val currentFile = _currentFile.asStateFlow()
    val fileError = _fileError.asStateFlow()
    val loadError = _loadError.asStateFlow()
    val isReady = _isReady.asStateFlow()
    val isCancelled = _isSignCancelled.asStateFlow()
    val isSendingData = _isSendingData.asStateFlow()
    val isSignSuccess = _isSignSuccess.asStateFlow()
    val isDeclineSuccess = _isDeclineSuccess.asStateFlow()
    val sendError = _sendError.asStateFlow()
    val colorScheme = _colorScheme.asStateFlow()
    val appIcon = _appIcon.asStateFlow()

    /**
     * The poll loops read the interval fields before each delay. New values therefore apply from
     * the next wait without restarting polling.
     */
    private val settingsUpdatesReceiver = object : BroadcastReceiver () {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return
            _pollIntervalMs = SettingsManager.getPollInterval(context) * 1000L
            _signCancelPollIntervalMs = SettingsManager.getSignCancelPollInterval(context) * 1000L
            _senders = SettingsManager.getSenders(context)
            api = ApiClient.updateBaseUrl(application)
        }
    }

    fun registerReceivers() {
        val context = getApplication<Application>()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            context,
            settingsUpdatesReceiver,
            IntentFilter(SettingsManager.SETTINGS_UPDATED_BROADCAST),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(settingsUpdatesReceiver)
        scope.cancel()
    }

    /**
     * A non-null argument is applied at once, so the UI has a scheme or icon before the server
     * answers; null keeps the current value. The server refresh then runs in the background.
     */
    fun initAppColors(defaultColorScheme: ColorScheme? = null, defaultIcon: ImageBitmap? = null) {
        if (defaultColorScheme != null)
            _colorScheme.value = defaultColorScheme

        if (defaultIcon != null)
            _appIcon.value = defaultIcon

        scope.launch { updateColorScheme() }
    }

    /**
     * Загружает актуальную цветовую схему и иконку приложения по сетевому запросу,
     * применяет их в состоянии вью-модели и сохраняет в DataStore.
     * @return false - если запрос завершился исключением (тогда применяются значения по умолчанию), иначе true
     */
    suspend fun updateColorScheme(): Boolean {
        _isColorSchemeLoading.value = true
        // Follows the saved server URL, which the first setup writes just before this call.
        api = ApiClient.updateBaseUrl(getApplication())
        // If the server answers without success, the method still returns true and leaves the
        // current scheme and icon in place. Only an exception resets them to defaults.
        return try {
            val colorSchemeResult = api.getColorScheme()

            if (colorSchemeResult.isSuccess) {
                _colorScheme.value = colorSchemeResult.toColorScheme()
                val newIcon = ImageUtils.fromBase64(colorSchemeResult.iconBase64)
                // If the icon string fails to decode, the previous icon is kept while the new
                // colors still apply.
                if (newIcon != null)
                    _appIcon.value = newIcon

                getApplication<Application>().dataStore.edit { pref ->
                    pref[SettingsManager.COLOR_SCHEME] = colorSchemeResult.toJson()
                    pref[SettingsManager.APP_ICON] = colorSchemeResult.iconBase64
                }
                true
            }
            else {
                Log.e("EDOC", "Failed to load color scheme: ${colorSchemeResult.errorMessage}")
                true
            }
        } catch (e: Exception) {
            Log.e("EDOC", "Failed to load color scheme: ${e.message}")
            _colorScheme.value = getDefaultColorScheme(getApplication<Application>())
            _appIcon.value = getDefaultAppIcon(getApplication<Application>())
            false
        } finally {
            // This runs on success, on failure and on coroutine cancellation alike, so the flag
            // cannot stay set.
            _isColorSchemeLoading.value = false
        }
    }

    /**
     * Because the collector uses collectLatest, a new mode cancels the loop of the previous one
     * even in the middle of a delay or request.
     */
    fun setMode(mode: PollMode) {
        _pollMode.value = mode
    }

    fun startPolling() {
        if (_isRunning.value) return
        _isRunning.value = true
        scope.launch {
            // Each loop checks once immediately, then waits between failed attempts. With a
            // 5-second interval, checks happen at 0, 5, 10 s and so on until one succeeds. The
            // loop then sets Idle, which the collector treats as a no-op.
            _pollMode.collectLatest { mode ->
                when (mode) {
                    PollMode.Idle -> {}
                    PollMode.SignDocuments -> {
                        while (!checkForDocuments()) delay(_pollIntervalMs)
                        _pollMode.value = PollMode.Idle
                    }
                    PollMode.SignCancel -> {
                        while (!checkForCancel()) delay(_signCancelPollIntervalMs)
                        _pollMode.value = PollMode.Idle
                    }
                }
            }
        }
    }

    // Возвращает true если документы успешно получены
    private suspend fun checkForDocuments() : Boolean {
        // The error is cleared before each attempt, so it reflects only the latest one. An empty
        // server message leaves it null.
        _loadError.value = null
        return try {
            val res = api.getDocumentsForSigning(GetDocumentsForSigningRequest(_senders))
            // All three values must be present. An empty document list still counts as success and
            // sets ready, but selects no file.
            if (res.hasValue && res.packInfo != null && res.documents != null) {
                // Документы успешно получены
                _packInfo.value = res.packInfo
                _fileList.value = res.documents
                // The cache must be cleared before setCurrentFile(0). Otherwise index 0 would
                // return the previous pack's bytes.
                _fileCache.clear()
                // Send results from the previous pack are reset so the new pack starts clean.
                _sendError.value = null
                _isSendingData.value = false
                _isSignSuccess.value = false
                _isSignCancelled.value = false
                if (res.documents.isNotEmpty()) setCurrentFile(0)
                _isReady.value = true
                true
            }
            else {
                // Не удалось получить документы
                if (!res.errorMessage.isNullOrEmpty()) _loadError.value = res.errorMessage
                false
            }
        } catch (e: Exception) {
            _loadError.value = e.message
            false
        }
    }

    // Возвращает true если подписание отменено
    private suspend fun checkForCancel() : Boolean {
        return try {
            // With no pack loaded, stateRes is null and the check reports false, so the SignCancel
            // loop keeps waiting.
            val stateRes = _packInfo.value?.let { api.checkDocumentsState(CheckDocumentStateRequest(it)) }
            if (stateRes?.state == DocumentState.Cancelled) {
                _isSignCancelled.value = true
                true
            }
            else
                false
        } catch (e: Exception) {
            Log.e("EDOC", "Failed to fetch document state: ${e.message}")
            false
        }

    }

    /**
     * The file list, the current file and the poll mode are left as they are. With the pack set to
     * null, signDocuments and cancelSigning return at once.
     */
    fun reset() {
        _isReady.value = false
        _isSignSuccess.value = false
        _isSignCancelled.value = false
        _isDeclineSuccess.value = false
        _packInfo.value = null
    }

    fun setCurrentFile(idx: Int) {
        // Out-of-range indexes are ignored, and with an empty list every index is out of range.
        if (idx !in _fileList.value.indices) return
        _currentFileIdx = idx

        // Если файл был загружен ранее — берем его из кеша мгновенно
        if (_fileCache.containsKey(idx)) {
            _currentFile.value = _fileCache[idx]
            return
        }

        // Если нет — декодируем
        _currentFile.value = null
        // Decoding runs off the caller's thread. The result is always cached, but only shown if this
        // file is still the selected one.
        scope.launch {
            try {
                val bytes = Base64.decode(_fileList.value[idx].content, Base64.DEFAULT)
                _fileCache[idx] = bytes

                // Показываем результат, только если этот файл все еще выбран
                if (_currentFileIdx == idx) {
                    _currentFile.value = bytes
                }
            } catch (e: Exception) {
                Log.e("EDOC", "Failed to decode file: ${e.message}")
                _fileError.value = e.message
            }
        }
    }

    fun cancelSigning() {
        // Taps while a request is in flight are ignored.
        if (_isSendingData.value) return

        // Without a pack, nothing changes, not even the error or decline flags.
        val packInfo = _packInfo.value ?: return
        _sendError.value = null
        _isSendingData.value = true
        _isDeclineSuccess.value = false
        scope.launch {
            try {
                val response = api.cancelSigning(CancelSigningRequest(packInfo))
                _isDeclineSuccess.value = response.isSuccess
                if (response.isSuccess)
                    // A successful decline switches to Idle, which stops any running
                    // cancel-polling loop.
                    _pollMode.value = PollMode.Idle
                else
                    _sendError.value = response.errorMessage ?: "неизвестная ошибка"
            } catch (e: Exception) {
                _sendError.value = e.message
            } finally {
                // The sending flag is cleared whatever the outcome, so the UI can act again.
                _isSendingData.value = false
            }
        }
    }

    /**
     * Sends the signature image as Base64 together with the current pack. Its state handling
     * follows cancelSigning: success stops polling and failure sets sendError.
     */
    fun signDocuments(signImage: ImageBitmap) {
        val packInfo = _packInfo.value ?: return
        _sendError.value = null
        _isSendingData.value = true
        _isSignSuccess.value = false
        scope.launch {
            try {
                val response = api.sendSignedDocument(SendSignedDocumentRequest(ImageUtils.toBase64(signImage), packInfo))
                _isSignSuccess.value = response.isSuccess
                if (response.isSuccess)
                    _pollMode.value = PollMode.Idle
                else
                    _sendError.value = response.errorMessage ?: "неизвестная ошибка"
            } catch (e: Exception) {
                _sendError.value = e.message
            } finally {
                _isSendingData.value = false
            }
        }
    }

    /**
     * Lets the UI dismiss a shown send error without touching the other result flags.
     */
    fun resetSendDataError() {
        _sendError.value = null
    }
}

/**
 * Loads the bundled logo. It serves as the initial icon and as the fallback when loading the color
 * scheme throws.
 */
fun getDefaultAppIcon(context: Context): ImageBitmap =
    ImageBitmap.imageResource(context.resources, R.drawable.app_bar_logo)
