/*
 * Builds a modal confirmation dialog and a single-button information dialog on top of it. The
 * confirmation dialog creates one FocusRequester, passes it to the caller's content, and requests
 * focus on it shortly after the dialog appears. Each button first calls onDismiss and then runs
 * its own callback. InformationDialog reuses ConfirmationDialog with the decline button hidden and
 * onDismiss used as the accept action.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Modal dialog with a content slot and optional decline / accept buttons.
 * On dispose it clears focus and hides the software keyboard.
 */

@Composable
fun ConfirmationDialog(
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
    onDecline: (() -> Unit)? = null,
    title: String? = null,
    showDeclineButton: Boolean = true,
    acceptEnabled: Boolean = true,
    confirmText: String = "Подтвердить",
    declineText: String = "Отмена",
    content: @Composable (FocusRequester) -> Unit
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // remember keeps the same requester across recompositions, so the node the content attaches it
    // to is the one the delayed request below targets.
    val initialFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, this runs once each time the dialog enters composition; the 150 ms wait lets
    // the dialog window and content lay out first, and the catch absorbs the exception thrown when
    // the content never attached the requester.
    LaunchedEffect(Unit) {
        delay(150)
        try {
            initialFocusRequester.requestFocus()
        } catch (_: Exception) {
            // Игнорируем если фокус не получается установить
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }
    }

    // Dialog does not remove itself, so onDismiss must stop the caller from composing it; back
    // press or an outside tap also routes here, calling only onDismiss and never onDecline or
    // onAccept.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = true
        )
    ) {
        Surface(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // With a null title nothing is emitted, and spacedBy adds gaps only between
                // emitted children, so the content starts at the top padding.
                if (title != null)
                    Text(
                        text = title,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                content(initialFocusRequester)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    if (showDeclineButton) {
                        // onDismiss runs before onDecline, so the decline callback runs after the
                        // dialog has already asked to close.
                        TextButton(text = declineText, onClick = {
                            onDismiss()
                            onDecline?.invoke()
                        })
                        Spacer(modifier = Modifier.width(20.dp))
                    }
                    // When acceptEnabled is false the button ignores clicks, so neither onDismiss
                    // nor onAccept is called from it.
                    TextButton(
                        text = confirmText,
                        enabled = acceptEnabled,
                        onClick = {
                        onDismiss()
                        onAccept()
                    })
                }
            }
        }
    }
}

@Composable
fun InformationDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    confirmText: String = "Понятно",
    content: @Composable (FocusRequester) -> Unit
) {
    // Because onAccept is onDismiss, pressing the button calls onDismiss twice in a row: once as
    // the dismissal and once as the accept action.
    ConfirmationDialog(
        onDismiss = onDismiss,
        onAccept = onDismiss,
        modifier = modifier,
        title = title,
        showDeclineButton = false,
        confirmText = confirmText,
        content = content
    )
}
