/*
 * Shows the document held by an activity-scoped view model as a scrollable PDF. An error message
 * from the model takes priority. With no error and no file yet, a centered spinner is shown.
 * Otherwise the bytes are fed into a PDFView hosted through AndroidView. The view's update
 * callback runs on each recomposition, so a flag remembered per file makes sure each new byte
 * array is loaded into the view once.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.github.barteksc.pdfviewer.PDFView
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel

/**
 * Takes only a modifier because all content comes from the view model, so callers pass no document
 * data.
 */
@Composable
fun PdfViewer(modifier: Modifier = Modifier) {
    val activity = LocalActivity.current as ComponentActivity
    // Scoping the model to the activity gives this composable the same instance, and so the same
    // file and error state, as other code using that activity as owner.
    val model: ApplicationDataViewModel = viewModel(activity)
    val currentFile by model.currentFile.collectAsState()
    val fileError by model.fileError.collectAsState()
    // Reset for every new document so it is loaded into the view only once
    val loaded = remember(currentFile) { mutableStateOf(false) }

    when {
        // Checked first, so an error is shown even when a file is also present.
        fileError != null -> {
            Text(
                text = fileError!!,
                modifier = modifier
                    .fillMaxSize()
                    .wrapContentSize(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // With no error and no bytes yet, the document is treated as still loading.
        currentFile == null -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    strokeWidth = 3.dp,
                    trackColor = Color.Transparent
                )
            }
        }

        else -> {

            AndroidView(
                factory = { context -> PDFView(context, null) },
                modifier = modifier,
                update = { pdfView ->
                    if (!loaded.value) {
                        // Set before loading so that a recomposition during loading does not start
                        // a second load of the same bytes.
                        loaded.value = true
                        // Pages scroll vertically with a spacing of 2 and open at the first page,
                        // with no password and no scroll handle.
                        pdfView
                            .fromBytes(currentFile!!)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableDoubletap(true)
                            .defaultPage(0)
                            .enableAnnotationRendering(true)
                            .password(null)
                            .scrollHandle(null)
                            .enableAntialiasing(true)
                            .spacing(2)
                            .onRender { pages ->
                                pdfView.setEnabled(true)
                                // A document that reports zero pages skips fitting to width.
                                if (pages > 0) pdfView.fitToWidth(0)
                            }
                            .load()
                    }


                }
            )
        }
    }
}
