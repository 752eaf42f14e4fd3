/*
 * Drives the documents screen end to end: loading a pack, choosing a document, declining, signing
 * and cancellation by the server. Each test opens a pack through openPack, which saves settings,
 * answers the poll with a pack, waits for the decline button and then switches the poll to NO_PACK
 * so the same pack is not served again. Signing is simulated with touch strokes, and frame forces
 * a draw after each move because Robolectric renders only on request.
 */
package ru.jalnezo.simed.edoc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

// A tablet's screen: on Robolectric's default one the list shows only its first document.
@Config(qualifiers = "w800dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentsTest : AppTestBase() {

    private fun openPack(vararg names: String) {
        saveSettings()
        answer("GetDocumentForSignature", pack(*names))
        // State 1 keeps the pack open; the cancellation test later switches this answer to 3.
        answer("CheckDocumentState", """{"state":1}""")
        launch()
        waitFor { shows("Отклонить") }
        answer("GetDocumentForSignature", NO_PACK)
    }

    /**
     * A pack's contents are the bytes of its document names, so decoding the current file gives
     * back a name such as "contract.pdf".
     */
    private fun currentFile() = model().currentFile.value?.let { String(it) }

    /** A stroke over the prompt, a frame drawn after each move, as a finger gives. */
    private fun draw() {
        val canvas = compose.onNodeWithText("Поставьте здесь\nсвою подпись")
        // The stroke starts at (5, 5) and moves through three points, so its control points span x
        // from 5 to 120 and y from 5 to 50.
        canvas.performTouchInput { down(Offset(5f, 5f)) }
        listOf(Offset(40f, 30f), Offset(80f, 50f), Offset(120f, 40f)).forEach { point ->
            frame()
            canvas.performTouchInput { moveTo(point) }
        }
        frame()
        canvas.performTouchInput { up() }
        frame()
    }

    // Robolectric draws only when asked to: a picture of the screen draws the canvas.
    private fun frame() {
        // Advances the compose clock so that the effects of the move run before the picture is
        // drawn.
        compose.mainClock.advanceTimeBy(50)
        scenario.onActivity {
            val view = it.window.decorView
            // The bitmap is thrown away; drawing the decor view is what makes the canvas take in
            // the stroke.
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        }
    }

    @Test
    fun documentsScreenListsTheDocumentsAndShowsTheChosenOne() {
        openPack("contract.pdf", "consent.pdf")
        compose.onNodeWithText("Список документов").assertExists()
        compose.onNodeWithText("Подписать все").assertExists()
        waitFor { currentFile() == "contract.pdf" }
        compose.onNodeWithText("consent.pdf").performClick()
        waitFor { currentFile() == "consent.pdf" }
        compose.onNodeWithText("contract.pdf").performClick()
        // Switching back to a document that is already decoded is expected to take effect at once,
        // with no wait.
        assertEquals("contract.pdf", currentFile())
    }

    @Test
    fun aDocumentChosenWhileAnotherDecodesIsTheOneShown() {
        // Base64 of 0.75 MB and of 12 MB: the first decodes well before the second.
        val contents = listOf("QUFB".repeat(1 shl 18), "QkJC".repeat(1 shl 22))
        saveSettings()
        // An empty first.pdf leads the list, so the two large contents are documents 1 and 2,
        // named 0.pdf and 1.pdf.
        answer("GetDocumentForSignature", """{"isSuccess":true,"errorMessage":null,"hasValue":true,
            "packInfo":{"sender":"clinic","id":"p1"},"documents":[{"name":"first.pdf","content":""},
            ${contents.withIndex().joinToString { """{"name":"${it.index}.pdf","content":"${it.value}"}""" }}]}""")
        launch()
        waitFor { shows("Отклонить") }
        val model = model()
        model.setCurrentFile(1)
        model.setCurrentFile(2)
        // 3 shl 22 is 12,582,912 bytes, the size of the second large content, so the test passes
        // only when the later choice is the one shown.
        waitFor { model.currentFile.value?.size == 3 shl 22 }
    }

    @Test
    fun declineAsksAndSendsTheCancellation() {
        openPack("contract.pdf")
        compose.onNodeWithText("Изучите документ и нажмите на кнопку Подписать").assertExists()
        compose.onNodeWithText("Отклонить").performClick()
        // Answering НЕТ must send nothing: the count of two cancellation requests at the end
        // covers only the refused request and the delayed one.
        compose.onNodeWithText("НЕТ").performClick()
        assertFalse(shows("Подтвердите отказ"))

        // A refusal keeps the screen and shows the server's reason.
        answer("CancelSigning", """{"isSuccess":false,"errorMessage":"пакет уже подписан"}""")
        compose.onNodeWithText("Отклонить").performClick()
        compose.onNodeWithText("ДА").performClick()
        waitFor { shows("Не удалось отменить подписание документов: пакет уже подписан.") }
        // The error text is expected to clear by itself within 8 seconds while the screen stays
        // open.
        waitFor(8_000) { !shows("Не удалось отменить") }
        compose.onNodeWithText("Отклонить").assertExists()

        // The question closes itself.
        compose.onNodeWithText("Отклонить").performClick()
        // If the question is left unanswered, it is expected to close within 9 seconds.
        waitFor(9_000) { !shows("Подтвердите отказ") }

        // A one-second body delay keeps the request in flight while the test calls cancelSigning a
        // second time.
        answers["CancelSigning"] = {
            MockResponse().setBody("""{"isSuccess":true,"errorMessage":null}""").setBodyDelay(1, TimeUnit.SECONDS)
        }
        compose.onNodeWithText("Отклонить").performClick()
        compose.onNodeWithText("ДА").performClick()
        // No second request while one is under way.
        model().cancelSigning()
        waitFor { shows("Ожидание документов для подписания") }
        assertEquals(2, requestsTo("CancelSigning").size)
        assertEquals("""{"packInfo":{"sender":"clinic","id":"p1"}}""", requestsTo("CancelSigning").last().body.readUtf8())
    }

    @Test
    fun signatureIsDrawnAndSentAsACroppedImage() {
        openPack("contract.pdf", "consent.pdf")
        compose.onNodeWithText("Подписать все").performClick()
        // Saving needs a drawn signature, and Изменить подпись clears the drawing and disables
        // saving again.
        compose.onNodeWithText("Сохранить подпись").assertIsNotEnabled()
        draw()
        compose.onNodeWithText("Сохранить подпись").assertIsEnabled()
        compose.onNodeWithText("Изменить подпись").performClick()
        compose.onNodeWithText("Сохранить подпись").assertIsNotEnabled()
        compose.onNodeWithText("Отменить").performClick()
        waitFor { shows("Список документов") }

        answer("SendSignedDocument", """{"isSuccess":false,"errorMessage":"подпись не принята"}""")
        compose.onNodeWithText("Подписать все").performClick()
        draw()
        compose.onNodeWithText("Сохранить подпись").performClick()
        waitFor { shows("Не удалось подписать документы: подпись не принята.") }

        answer("SendSignedDocument", """{"isSuccess":true,"errorMessage":null}""")
        // Saving again without redrawing reuses the stroke that is still on the canvas after the
        // refusal.
        compose.onNodeWithText("Сохранить подпись").performClick()
        waitFor { shows("Документы успешно подписаны") }
        // The success text is expected to clear within 8 seconds, after which the waiting screen
        // comes back.
        waitFor(8_000) { !shows("Документы успешно подписаны") }
        waitFor { shows("Ожидание документов для подписания") }

        val body = JsonParser.parseString(requestsTo("SendSignedDocument").last().body.readUtf8()).asJsonObject
        assertEquals("p1", body["packInfo"].asJsonObject["id"].asString)
        // The stroke's control points span 115 x 45 px; 4 dp (4 px here) of stroke width on each side.
        val png = android.util.Base64.decode(body["sign"].asString, android.util.Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        // 115 + 2 × 4 = 123 and 45 + 2 × 4 = 53, so the image is cropped to the stroke plus its
        // width on each side.
        assertEquals(123 to 53, image.width to image.height)
    }

    @Test
    fun serverCancellationClosesTheDocumentsAndTheDeclineQuestion() {
        openPack("contract.pdf")
        compose.onNodeWithText("Отклонить").performClick()
        answer("CheckDocumentState", """{"state":"3"}""")
        waitFor { shows("Подписание документов отменено") }
        assertFalse(shows("Подтвердите отказ"))
        // The first status poll asks about the opened pack by its sender and id.
        assertEquals("""{"packInfo":{"sender":"clinic","id":"p1"}}""", requestsTo("CheckDocumentState").first().body.readUtf8())
        waitFor(8_000) { shows("Ожидание документов для подписания") }

        // Polling for new packs is expected to resume once the waiting screen is back.
        val polls = requestsTo("GetDocumentForSignature").size
        waitFor { requestsTo("GetDocumentForSignature").size > polls }
    }
}
