/*
 * Covers the first-run flow on the settings screen: with empty settings the app asks for setup,
 * and saving fetches the server's colour scheme before opening the main page. The first test also
 * checks that the saved colours survive a restart even when the server then refuses. The second
 * checks that a failed colour request keeps the user on the setup screen.
 */
package ru.jalnezo.simed.edoc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import okhttp3.mockwebserver.MockResponse
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.settings.SettingsManager

class FirstLaunchTest : AppTestBase() {

    @Test
    fun firstLaunchSavesSettingsLoadsColorsAndOpensMainPage() {
        answer("GetAppColorScheme", colorScheme("#112233"))
        answer("GetAdvertisingHash", """{"hashes":[],"isSuccess":true,"errorMessage":null}""")
        answer("GetDocumentForSignature", """{"isSuccess":true,"errorMessage":null,"documents":null,"packInfo":null,"hasValue":false}""")
        launch()

        compose.onNodeWithText("Необходима первоначальная настройка. Задайте список отправителей.").assertExists()
        // Saving stays disabled until enterServerAndSender has filled in both the server and a
        // sender.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()

        enterServerAndSender(serverUrl, "clinic")

        compose.onNodeWithText("Сохранить").assertIsEnabled().performClick()
        // The Меню button marks the main page in these tests.
        waitFor { compose.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty() }

        assertTrue(SettingsManager.isInitialized(context))
        assertEquals(listOf("clinic"), SettingsManager.getSenders(context))
        // #112233 from the answer becomes Color(0xFF112233), with full alpha added to the RGB
        // value.
        assertEquals(Color(0xFF112233), SettingsManager.getColorScheme(context).primary)
        // Exactly one colour request is made for the save.
        assertEquals(1, requestsTo("GetAppColorScheme").size)
        waitFor { requestsTo("GetAdvertisingHash").isNotEmpty() }

        // The next start goes straight to the main page with the saved colours, even when the
        // server has none to give.
        scenario.close()
        // The refused answer must not overwrite the saved scheme: the model still starts with
        // #112233 as its primary colour.
        answer("GetAppColorScheme", """{"isSuccess":false,"errorMessage":"no scheme"}""")
        launch().onActivity { activity ->
            val model = ViewModelProvider(activity)[ApplicationDataViewModel::class.java]
            assertEquals(Color(0xFF112233), model.colorScheme.value.primary)
        }
        compose.onNodeWithContentDescription("Меню").assertExists()
        compose.onNodeWithText("Настройки").assertDoesNotExist()
    }

    @Test
    fun failedColorSchemeOnFirstSaveShowsAToastAndStays() {
        // The colour scheme endpoint fails with a plain 500 and no body.
        answers["GetAppColorScheme"] = { MockResponse().setResponseCode(500) }
        launch()
        enterServerAndSender(serverUrl, "clinic")
        compose.onNodeWithText("Сохранить").performClick()

        waitFor { ShadowToast.getTextOfLatestToast() == "Не удалось загрузить цветовую схему приложения" }
        compose.onNodeWithText("Необходима первоначальная настройка. Задайте список отправителей.").assertExists()
        // Saving stays possible, so the user can retry once the server works.
        compose.onNodeWithText("Сохранить").assertIsEnabled()
    }
}
