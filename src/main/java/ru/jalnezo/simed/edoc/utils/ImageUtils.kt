/*
 * Converts images between Compose ImageBitmap and Base64 text. Encoding writes PNG bytes; decoding
 * checks the decoded bytes with the ByteArray.startsWith extension below, rasterizes SVG markup
 * through AndroidSVG and hands everything else to BitmapFactory. Decoding errors are caught and
 * yield null instead of propagating.
 */
package ru.jalnezo.simed.edoc.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.caverock.androidsvg.SVG
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object ImageUtils {
    fun toBase64(image: ImageBitmap): String {
        val bitmap = image.asAndroidBitmap()
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    fun fromBase64(data: String): ImageBitmap? {
        return try {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            // Only data whose first four bytes are exactly "<svg" takes the SVG path.
            if (bytes.startsWith("<svg")) {
                val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
                // Without width and height attributes the document size is -1, and the viewBox
                // gives it. A size that rounds to zero makes createBitmap throw, which is caught
                // and yields null.
                val size = if (svg.documentWidth > 0) RectF(0f, 0f, svg.documentWidth, svg.documentHeight) else svg.documentViewBox
                val bitmap = Bitmap.createBitmap(
                    size.width().roundToInt(), size.height().roundToInt(), Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                svg.renderToCanvas(canvas)
                bitmap.asImageBitmap()
            } else {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
            }
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * Each character code is cut to one byte, so this suits ASCII prefixes: "<svg" compares bytes 0 to
 * 3 with 60, 115, 118 and 103. An empty prefix returns true.
 */
fun ByteArray.startsWith(prefix: String): Boolean {
    // Stops the loop below from indexing past a shorter array.
    if (prefix.length > this.size) {
        return false
    }
    for (i in prefix.indices) {
        if (this[i] != prefix[i].code.toByte()) {
            return false
        }
    }

    return true
}
