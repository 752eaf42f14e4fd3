/*
 * Robolectric and Compose tests for the screen shown while no document pack is waiting. Each test
 * saves settings, registers canned JSON answers for server methods through the AppTestBase
 * helpers, launches the activity, then checks visible text, recorded request bodies and counts,
 * and the keep-screen-on flag. The helpers build on each other: ads stubs both advertising
 * methods, reenterWaitingScreen forces the images to load again, and keepsScreenOn inspects the
 * view tree.
 */
package ru.jalnezo.simed.edoc

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class WaitingScreenTest : AppTestBase() {

    private fun ads(vararg hashes: String) {
        // Both methods get the same hashes, and every image carries the same PNG bytes, so only
        // the hashes differ between rounds; ads("a", "b") gives two hashes and two images.
        answer("GetAdvertisingHash", """{"hashes":[${hashes.joinToString { "\"$it\"" }}],"isSuccess":true,"errorMessage":null}""")
        answer("GetAdvertising", """{"ads":[${hashes.joinToString { """{"ads":"$PNG","hash":"$it"}""" }}],"isSuccess":true,"errorMessage":null}""")
    }

    /** Leaves the waiting screen for the settings and comes back, which loads the images again. */
    private fun reenterWaitingScreen() {
        // Counting before navigating lets the wait below tell the reload's hash request apart from
        // earlier ones.
        val hashCalls = requestsTo("GetAdvertisingHash").size
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Ок").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        // The waiting screen counts as re-entered only once it has sent a new hash request;
        // waitForIdle then lets any image fetch that request starts settle.
        waitFor { requestsTo("GetAdvertisingHash").size > hashCalls }
        compose.waitForIdle()
    }

    private fun keepsScreenOn(): Boolean {
        var on = false
        // The flag is read on the activity's thread and passed out through the captured variable.
        scenario.onActivity { activity ->
            fun any(view: View): Boolean = view.keepScreenOn || (view is ViewGroup && (0 until view.childCount).any { any(view.getChildAt(it)) })
            on = any(activity.window.decorView)
        }
        return on
    }

    @Test
    fun waitingScreenShowsImagesFetchedAgainOnlyWhenTheirHashesChange() {
        saveSettings()
        answer("GetDocumentForSignature", NO_PACK)
        answer("GetAdvertisingHash", """{"hashes":[],"isSuccess":true,"errorMessage":null}""")
        launch()
        compose.onNodeWithText("Ожидание документов для подписания").assertExists()
        assertTrue(keepsScreenOn())
        // With hashes ["a","b"] stubbed, the images are fetched once and the waiting text
        // disappears.
        assertEquals("""{"orientation":0}""", requestsTo("GetAdvertisingHash").first().body.readUtf8())

        ads("a", "b")
        reenterWaitingScreen()
        waitFor { !shows("Ожидание документов") }
        assertEquals(1, requestsTo("GetAdvertising").size)

        reenterWaitingScreen()
        // Unchanged hashes fetch no images again.
        assertEquals(1, requestsTo("GetAdvertising").size)

        answers["GetAdvertisingHash"] = { MockResponse().setResponseCode(500) }
        reenterWaitingScreen()
        // A failed hash request fetches nothing and leaves the earlier images on screen.
        assertEquals(1, requestsTo("GetAdvertising").size)
        assertFalse(shows("Ожидание документов"))

        ads("a", "c")
        reenterWaitingScreen()
        // Replacing "b" with "c" changes the hashes, so a second image fetch follows.
        waitFor { requestsTo("GetAdvertising").size == 2 }
    }

    // Legacy graphics make a bitmap of any bytes; native graphics decode as the tablet does.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun anImageThatDoesNotDecodeShowsTheLoadError() {
        saveSettings()
        answer("GetDocumentForSignature", NO_PACK)
        answer("GetAdvertisingHash", """{"hashes":["a"],"isSuccess":true,"errorMessage":null}""")
        // Base64 of the text "not an image".
        answer("GetAdvertising", """{"ads":[{"ads":"bm90IGFuIGltYWdl","hash":"a"}],"isSuccess":true,"errorMessage":null}""")
        launch()
        waitFor { shows("Не удалось загрузить изображения") }
    }

    @Test
    fun pollingAndTheSettingsReceiversEndWithTheApp() {
        saveSettings()
        answer("GetDocumentForSignature", NO_PACK)
        launch()
        // At least two requests show that polling repeats before the app closes.
        waitFor { requestsTo("GetDocumentForSignature").size >= 2 }
        scenario.close()
        // The short pause lets a poll already in flight land; no new calls in the next 2.5 seconds
        // means polling has stopped.
        Thread.sleep(300)
        val calls = requestsTo("GetDocumentForSignature").size
        Thread.sleep(2500)
        assertEquals(calls, requestsTo("GetDocumentForSignature").size)
        // Robolectric's shadow lists the registered receivers; an empty list means closing
        // unregistered them all.
        assertTrue(shadowOf(context as Application).registeredReceivers.isEmpty())
    }

    @Test
    fun pollingShowsItsErrorsAndOpensTheDocumentsWhenAPackComes() {
        saveSettings(listOf("clinic", "lab"))
        answer("GetDocumentForSignature", """{"isSuccess":false,"errorMessage":"сервер занят","documents":null,"packInfo":null,"hasValue":false}""")
        launch()
        waitFor { shows("Не удалось получить документы. Ошибка: сервер занят") }
        // The saved senders go into the poll body in their saved order.
        assertEquals("""{"senders":["clinic","lab"]}""", requestsTo("GetDocumentForSignature").first().body.readUtf8())

        // A pack that holds no documents opens nothing, and polling goes on.
        answer("GetDocumentForSignature", """{"isSuccess":true,"errorMessage":null,"documents":null,"packInfo":{"sender":"clinic","id":"p0"},"hasValue":true}""")
        val calls = requestsTo("GetDocumentForSignature").size
        waitFor { requestsTo("GetDocumentForSignature").size >= calls + 2 }
        assertFalse(shows("Отклонить"))
        // A successful response clears the earlier error text.
        assertFalse(shows("Ошибка: сервер занят"))

        answer("GetDocumentForSignature", pack("contract.pdf"))
        waitFor { shows("Отклонить") }
        compose.onNodeWithText("Подписать").assertExists()
        // The document screen keeps the screen on as well.
        assertTrue(keepsScreenOn())
    }
}
