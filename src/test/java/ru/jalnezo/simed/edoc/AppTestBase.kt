/*
 * Shared harness for the app tests: each test gets a MockWebServer, a compose rule and cleared
 * settings. startServer routes every request through a dispatcher that records it and looks up an
 * answer by the last segment of its path, so tests call answer before the app makes that request.
 * A test usually calls saveSettings, then launch, then drives the UI through the compose rule, and
 * reads the results with model, shows and waitFor.
 */
package ru.jalnezo.simed.edoc

import android.content.Context
import android.os.Looper
import android.os.MessageQueue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.simed.edoc.api.ApiClient
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.settings.dataStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs MainActivity against a document server that the test runs on this machine: each path of
 * /DocumentSignment/ answers with the JSON body that the test sets for it, or 404.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    // Effects run on a queueing dispatcher that the main looper runs whenever it is idle, so that
    // an effect resumed by another thread (the settings store, a view model's flow) goes on on the
    // main thread, as on a device.
    private val effects = StandardTestDispatcher()
    /**
     * Returning true keeps the handler installed, so queued effects run every time the main looper
     * goes idle, until stopServer removes the handler.
     */
    private val runEffects = MessageQueue.IdleHandler { effects.scheduler.runCurrent(); true }

    /**
     * The rule runs composition effects on the queueing dispatcher above instead of on its own.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effects)

    val context: Context = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    /**
     * Answers are keyed by the last path segment. Each value is a factory, so every request gets a
     * new MockResponse, which can carry delays or status codes.
     */
    val answers = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * These are concurrent collections because the server's threads add to them while the test
     * thread reads them.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val serverUrl get() = "http://127.0.0.1:${server.port}/"

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A path with no registered answer gets a 404, and that includes every path before
                // the test calls answer.
                return answers[request.path!!.substringAfterLast('/')]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        Looper.getMainLooper().queue.addIdleHandler(runEffects)
        // The settings store and the API client outlive a test in this process.
        runBlocking { context.dataStore.edit { it.clear() } }
        // The client is rebuilt from the cleared settings rather than keeping an address from an
        // earlier test.
        ApiClient.updateBaseUrl(context)
    }

    @After
    fun stopServer() {
        Looper.getMainLooper().queue.removeIdleHandler(runEffects)
        server.shutdown()
    }

    fun answer(path: String, json: String) {
        // This replaces any earlier answer for the path, so a test can change what the server says
        // while the app is running.
        answers[path] = { MockResponse().setBody(json).setHeader("Content-Type", "application/json") }
    }

    /**
     * Matches on the final path segment, as the dispatcher does, and returns a snapshot in the
     * order the requests arrived.
     */
    fun requestsTo(path: String) = requests.filter { it.path!!.endsWith("/$path") }

    /** Saved settings, as the settings screen writes them, so that the app starts on the main page. */
    fun saveSettings(senders: List<String> = listOf("clinic")) = runBlocking {
        context.dataStore.edit {
            it[SettingsManager.INIT] = true
            it[SettingsManager.SERVER_URL] = serverUrl
            // The senders are stored as a JSON array string: listOf("clinic") becomes ["clinic"].
            it[SettingsManager.SENDERS_LIST] = com.google.gson.Gson().toJson(senders)
            it[SettingsManager.POLL_INTERVAL] = 1
            it[SettingsManager.SIGN_CANCEL_POLL_INTERVAL] = 1
        }
        // The client is rebuilt after the write so that it points at this test's server.
        ApiClient.updateBaseUrl(context)
    }

    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun pressBack() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** Sets the server URL and adds a sender through the settings screen's dialogs. */
    fun enterServerAndSender(url: String, sender: String) {
        compose.onNodeWithText("URL-адрес сервера").performClick()
        // The dialog holds a single editable field, so hasSetTextAction finds it without a label.
        compose.onNode(hasSetTextAction()).performTextReplacement(url)
        compose.onNodeWithText("ПОДТВЕРДИТЬ").performClick()
        compose.onNodeWithText("Список отправителей").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(sender)
        compose.onNodeWithText("ДОБАВИТЬ").performClick()
        compose.onNodeWithText("ПОДТВЕРДИТЬ").performClick()
    }

    fun model(): ApplicationDataViewModel {
        lateinit var model: ApplicationDataViewModel
        // This asks the activity's ViewModelProvider, the same store that SiMedEdocTheme uses, so
        // the model returned is the one that drives the UI.
        scenario.onActivity { model = ViewModelProvider(it)[ApplicationDataViewModel::class.java] }
        return model
    }

    /**
     * Matches substrings, so a message still counts when it appears inside longer text.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws a ComposeTimeoutException if the condition is not true by the time timeoutMillis has
     * passed.
     */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis, condition)

    companion object {
        // A 1x1 PNG.
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

        // A poll answer that means no pack is waiting.
        const val NO_PACK = """{"isSuccess":true,"errorMessage":null,"documents":null,"packInfo":null,"hasValue":false}"""

        /** A pack of the sender "clinic" with the given documents, each named and holding its name as content. */
        fun pack(vararg names: String) = """{"isSuccess":true,"errorMessage":null,"hasValue":true,
            "packInfo":{"sender":"clinic","id":"p1"},
            "documents":[${names.joinToString { """{"name":"$it","content":"${java.util.Base64.getEncoder().encodeToString(it.toByteArray())}"}""" }}]}"""

        // Only primary varies; every other colour is fixed, and the icon is the PNG above.
        fun colorScheme(primary: String = "#112233") = """{"primary":"$primary","secondary":"#BBDEFB","tetriary":"#757575",
            "background":"#FFFFFF","onPrimary":"#FFFFFF","onSecondary":"#000000","onTetriary":"#FFFFFF","error":"#FFCDD2",
            "onError":"#B71C1C","warning":"#FFE082","onWarning":"#000000","border":"#1565C0","disabled":"#BDBDBD",
            "onDisabled":"#424242","appBar":"#FFFFFF","dialog":"#F5F5F5","message":"#F5F5F5","text":"#212121",
            "iconBase64":"$PNG","isSuccess":true,"errorMessage":null}"""
    }
}
