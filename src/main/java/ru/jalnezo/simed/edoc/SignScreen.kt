/*
 * Builds a signature-capture screen: the user draws into one remembered Path through SignCanvas,
 * and a button panel below sends, clears or cancels. On send, the path is cropped to its bounds,
 * padded by the stroke width, rendered into an ARGB bitmap and passed to the activity-scoped view
 * model's signDocuments. The view model's sending, success and error flows drive the button states
 * and the error popup. When success turns true, the screen clears the path and calls
 * onSignSuccess. The panel lays its buttons out in a row on wide screens and in a column
 * otherwise.
 */
package ru.jalnezo.simed.edoc

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.copy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.ui.components.OutlineButton
import ru.jalnezo.simed.edoc.ui.components.PopupErrorNotification
import ru.jalnezo.simed.edoc.ui.components.PrimaryButton
import ru.jalnezo.simed.edoc.ui.components.SecondaryButton
import ru.jalnezo.simed.edoc.ui.components.SignCanvas
import ru.jalnezo.simed.edoc.ui.theme.secondaryText
import ru.jalnezo.simed.edoc.utils.isWideScreen

@Composable
fun SignScreen(
    onNavigateBack: () -> Unit,
    onSignSuccess: () -> Unit
) {
    // The cast throws if the screen is not hosted in a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val density = LocalDensity.current
    // Passing the activity as the store owner returns the same instance to any composable in that
    // activity that does the same, so the flows outlive this screen's composition.
    val viewModel: ApplicationDataViewModel = viewModel(activity)
    val isSending by viewModel.isSendingData.collectAsState()
    val isSuccess by viewModel.isSignSuccess.collectAsState()
    val errorText by viewModel.sendError.collectAsState()
    // SignCanvas mutates this Path in place, so its changes do not trigger recomposition. isSigned
    // tracks whether there is a drawing to send, and only it enables the send button.
    val signPath = remember { Path() }
    var isSigned by remember { mutableStateOf(false) }
    // The effect restarts whenever isSuccess changes, but it acts only on a true value.
    LaunchedEffect(isSuccess) {
        if (isSuccess) {
            signPath.reset()
            onSignSuccess()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // As the only weighted child, this box takes all the height left after the button panel,
        // whatever the weight value.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.weight(0.9f)
        ) {
            // The hint is placed before the canvas, so strokes are drawn over it.
            Text(
                text = "Поставьте здесь\nсвою подпись",
                modifier = Modifier.fillMaxSize().wrapContentSize(),
                style = MaterialTheme.typography.displayLarge,
                color = MaterialTheme.colorScheme.secondaryText(),
                textAlign = TextAlign.Center
            )
            // The 4dp stroke is converted to pixels with the current density. The bitmap in onSend
            // uses the same width.
            SignCanvas(
                path = signPath,
                onModified = { isSigned = true },
                color = Color.Black,
                style = Stroke(
                    width = with(density) { 4.dp.toPx() },
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                ),
                modifier = Modifier.fillMaxSize()
            )
            // The popup is visible while sendError is non-null, and its message embeds that error
            // text.
            PopupErrorNotification(
                text = "Не удалось подписать документы: $errorText. Попробуйте повторить позднее.",
                visible = errorText != null,
                modifier = Modifier.align(Alignment.BottomCenter),
                false
            )
        }
        // Worked example: bounds (10,20)-(110,70) with a line width of 8 px give a 116×66 bitmap.
        // The path is shifted by (-2,-12), so its left and top edges land 8 px inside the bitmap.
        // The size values are truncated by toInt.
        SignButtonsPanel(
            onSend = {
                // Render the signature into a bitmap cropped to its bounds, padded by the stroke width
                val boundingBox = signPath.getBounds()
                val lineWidth = with(density) { 4.dp.toPx() }
                val bitmap = Bitmap.createBitmap(
                    (boundingBox.right - boundingBox.left).toInt() + lineWidth.toInt() * 2,
                    (boundingBox.bottom - boundingBox.top).toInt() + lineWidth.toInt() * 2,
                    Bitmap.Config.ARGB_8888
                ).asImageBitmap()
                val canvas = Canvas(bitmap)
                val imagePath = signPath.copy()
                imagePath.translate(
                    -boundingBox.topLeft + Offset(lineWidth, lineWidth)
                )
                val paint = Paint().apply {
                    // Width, cap and join match the on-screen stroke, so the saved image looks
                    // like the drawing. A full width of padding on each side leaves room for round
                    // caps, which extend half a width past the path.
                    strokeWidth = lineWidth
                    style = PaintingStyle.Stroke
                    strokeJoin = StrokeJoin.Round
                    strokeCap = StrokeCap.Round
                }
                canvas.drawPath(imagePath, paint)
                viewModel.signDocuments(bitmap)
            },
            onReset = {
                viewModel.resetSendDataError()
                signPath.reset()
                isSigned = false
            },
            onCancel = onNavigateBack,
            hasSignature = isSigned,
            resetEnabled = !isSending,
            cancelEnabled = !isSending,
            isSending = isSending
        )
    }
}

/**
 * The button is disabled while data is being sent, so the user cannot leave mid-request.
 */
@Composable
private fun CancelButton(
    isEnabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    SecondaryButton(
        text = "Отменить",
        onClick = onClick,
        modifier = modifier,
        enabled = isEnabled,
        icon = { Icon(Icons.Filled.Close, contentDescription = null) }
    )
}

/**
 * The caller enables this button only once something has been drawn. isLoading is tied to the view
 * model's sending flag.
 */
@Composable
private fun SendButton(
    isEnabled: Boolean,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PrimaryButton(
        text = "Сохранить подпись",
        modifier = modifier,
        enabled = isEnabled,
        isLoading = isLoading,
        icon = { Icon(Icons.Filled.Check, contentDescription = null) },
        onClick = onClick
    )
}

/**
 * Clearing the sign-data error, the path and isSigned happens in the caller's onReset, which this
 * button only triggers. It is disabled while sending.
 */
@Composable
private fun ResetButton(
    isEnabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlineButton(
        text = "Изменить подпись",
        modifier = modifier,
        enabled = isEnabled,
        icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
        onClick = onClick
    )
}

/**
 * The three enabled flags are computed by the caller, so this panel only chooses the layout and
 * wires up the callbacks.
 */
@Composable
private fun SignButtonsPanel(
    onSend: () -> Unit,
    onReset: () -> Unit,
    onCancel: () -> Unit,
    hasSignature: Boolean,
    resetEnabled: Boolean,
    cancelEnabled: Boolean,
    isSending: Boolean
) {
    if (isWideScreen()) {
        // Send and reset sit together at the start of the row.
        Row(Modifier.padding(vertical = 8.dp, horizontal = 16.dp)) {
            SendButton(hasSignature, isSending, onClick = onSend)
            Spacer(Modifier.width(16.dp))
            ResetButton(resetEnabled, onClick = onReset)
            // The only weighted child in the row, this spacer fills the free width and pushes
            // cancel to the far end.
            Spacer(Modifier.weight(0.9f))
            CancelButton(cancelEnabled, onClick = onCancel)
        }
    } else {
        // IntrinsicSize.Max sizes the column to its widest button, and fillMaxWidth on each child
        // then stretches every button to that same width.
        Column(
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 16.dp).width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SendButton(hasSignature, isSending, Modifier.fillMaxWidth(), onSend)
            ResetButton(resetEnabled, Modifier.fillMaxWidth(), onReset)
            CancelButton(cancelEnabled, Modifier.fillMaxWidth(), onCancel)
        }
    }
}
