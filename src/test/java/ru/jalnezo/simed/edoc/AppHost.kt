/*
 * Runs the real MainActivity under Robolectric for a set time and then saves a screenshot. It
 * launches the activity and pumps the main looper in 50 ms steps, alongside wall-clock sleeps,
 * until the deadline, so timers and network callbacks keep firing. Finally it draws the decor view
 * into a bitmap and writes it out as a PNG.
 */
package ru.jalnezo.simed.edoc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host does: MainActivity under Robolectric, its main looper kept running
 * for -Dapp.seconds seconds, talking to the server that its settings name; then writes a picture
 * of the screen to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class AppHost {
    @Test
    fun run() {
        // A missing or non-numeric app.seconds falls back to 30 seconds.
        val seconds = System.getProperty("app.seconds")?.toLongOrNull() ?: 30
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val end = System.currentTimeMillis() + seconds * 1000
            // Idling the looper advances Robolectric's looper clock by 50 ms, while the sleep
            // gives real threads such as network calls time to make progress.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The screen after $seconds s: target/screen.png")
        }
    }
}
