/*
 * Exercises the settings screen: input checks in its dialogs, the save prompt on back, the
 * connection check and the password gate. Tests reach settings either directly on first launch or
 * through openSettingsFromMainPage, which opens the menu and enters a password. Most checks read
 * the UI back through the compose rule and read the saved values through SettingsManager.
 */
package ru.jalnezo.simed.edoc

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simed.edoc.settings.SettingsManager

class SettingsTest : AppTestBase() {

    private fun confirm() = compose.onNodeWithText("ПОДТВЕРДИТЬ")

    /**
     * 1234 opens settings in these tests, and 0000 is rejected further down.
     */
    private fun openSettingsFromMainPage(password: String = "1234") {
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(password)
        compose.onNodeWithText("Ок").performClick()
    }

    private fun showsSettings() = compose.onAllNodesWithText("Настройки").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun dialogsAcceptOnlyValidValues() {
        launch()
        compose.onNodeWithText("URL-адрес сервера").performClick()
        val field = compose.onNode(hasSetTextAction())
        // ftp and empty input keep ПОДТВЕРДИТЬ disabled, while an https address enables it.
        field.performTextReplacement("ftp://127.0.0.1/")
        confirm().assertIsNotEnabled()
        field.performTextReplacement("")
        confirm().assertIsNotEnabled()
        field.performTextReplacement("https://docs.example.org/")
        confirm().assertIsEnabled().performClick()
        compose.onNodeWithText("https://docs.example.org/").assertExists()

        compose.onNodeWithText("Список отправителей").performClick()
        // Adding clinic twice raises the duplicate toast and leaves clinic and lab in the list.
        listOf("clinic", "lab", "clinic").forEach {
            compose.onNode(hasSetTextAction()).performTextReplacement(it)
            compose.onNodeWithText("ДОБАВИТЬ").performClick()
        }
        assertEquals("Отправитель с таким именем уже добавлен", ShadowToast.getTextOfLatestToast())
        // The first delete button, the only buttons without a text, is the first sender's.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true))[0].performClick()
        confirm().performClick()
        // Only lab is left after clinic is deleted.
        compose.onNodeWithText("lab").assertExists()

        compose.onNodeWithText("Интервал опроса сервера на наличие документов").performScrollTo().performClick()
        val interval = compose.onNode(hasSetTextAction())
        interval.performTextReplacement("0")
        confirm().assertIsNotEnabled()
        interval.performTextReplacement("")
        confirm().assertIsNotEnabled()
        // Zero and empty input are rejected, while 1x2 is accepted and shown as 12 сек, so the
        // non-digit character is dropped before the number is read.
        interval.performTextReplacement("1x2")
        confirm().assertIsEnabled().performClick()
        compose.onNodeWithText("12 сек").assertExists()
    }

    @Test
    fun backWithUnsavedChangesAsksWhetherToSave() {
        // saveSettings does not write the slide duration, so the 10 read back later is what
        // SettingsManager gives when none is stored.
        saveSettings()
        launch()
        openSettingsFromMainPage()
        compose.onNodeWithText("Длительность показа слайдов на главном экране").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("7")
        confirm().performClick()
        // Another editor confirmed unchanged keeps the earlier change.
        compose.onNodeWithText("Интервал опроса сервера на наличие документов").performScrollTo().performClick()
        confirm().performClick()
        pressBack()
        compose.onNodeWithText("Сохранить настройки?").assertExists()
        // НЕТ leaves settings without writing the pending 7.
        compose.onNodeWithText("НЕТ").performClick()
        waitFor { !showsSettings() }
        assertEquals(10, SettingsManager.getAdsScrollInterval(context))

        openSettingsFromMainPage()
        compose.onNodeWithText("Длительность показа слайдов на главном экране").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("7")
        confirm().performClick()
        pressBack()
        // ДА writes the pending change before leaving.
        compose.onNodeWithText("ДА").performClick()
        waitFor { !showsSettings() }
        assertEquals(7, SettingsManager.getAdsScrollInterval(context))
    }

    @Test
    fun connectionCheckAsksTheEditedServerForTheEditedSenders() {
        // Settings are empty here, so the check runs from the first-launch screen against values
        // that are not saved yet.
        answer("GetDocumentForSignature", """{"isSuccess":true,"errorMessage":null,"documents":null,"packInfo":null,"hasValue":false}""")
        launch()
        enterServerAndSender(serverUrl, "clinic")

        compose.onNodeWithText("Проверить соединение").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("Соединение установлено").fetchSemanticsNodes().isNotEmpty() }
        // single() proves that the check made exactly one request, with the edited senders as its
        // body.
        assertEquals("""{"senders":["clinic"]}""", requestsTo("GetDocumentForSignature").single().body.readUtf8())

        answer("GetDocumentForSignature", """{"isSuccess":false,"errorMessage":"нет доступа","documents":null,"packInfo":null,"hasValue":false}""")
        compose.onNodeWithText("Проверить соединение").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithText("Ошибка: нет доступа").fetchSemanticsNodes().isNotEmpty() }

        answers["GetDocumentForSignature"] = { MockResponse().setResponseCode(500) }
        compose.onNodeWithText("Проверить соединение").performScrollTo().performClick()
        // An HTTP error reaches the screen through the exception text, which contains HTTP 500.
        waitFor { compose.onAllNodesWithText("HTTP 500", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingsBehindThePasswordChangeWhereTheAppPolls() {
        saveSettings()
        // The second server shares the first one's dispatcher, so both use the same answers and
        // recorded requests, and only the request port tells them apart.
        val other = MockWebServer()
        other.start()
        other.dispatcher = server.dispatcher
        answer("GetDocumentForSignature", """{"isSuccess":true,"errorMessage":null,"documents":null,"packInfo":null,"hasValue":false}""")
        launch()

        openSettingsFromMainPage(password = "0000")
        compose.onNodeWithText("Введен неверный пароль").assertExists()
        // After a wrong password the field is expected to be cleared.
        compose.onNode(hasSetTextAction() and hasText("")).assertExists()
        compose.onNodeWithText("Отмена").performClick()

        openSettingsFromMainPage()
        assertTrue(showsSettings())
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor { !showsSettings() }

        openSettingsFromMainPage()
        // Adding lab to the saved clinic gives a sender list of clinic and lab.
        enterServerAndSender("http://127.0.0.1:${other.port}/", "lab")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor { !showsSettings() }
        // The app must poll the new server with both senders; body.clone() reads the recorded body
        // without consuming it, because this check repeats.
        waitFor { requests.any { it.requestUrl!!.port == other.port && it.body.clone().readUtf8() == """{"senders":["clinic","lab"]}""" } }
        other.shutdown()
    }
}
