/*
 * Shows a confirmation dialog for editing a positive integer setting. The typed text is local
 * state, and a derived error flag both marks the field and enables the accept button, so onAccept
 * only parses text that has already passed the check.
 */
package ru.jalnezo.simed.edoc.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.jalnezo.simed.edoc.ui.components.ConfirmationDialog
import ru.jalnezo.simed.edoc.ui.components.TextEdit

@Composable
fun IntParamEdit(
    title: String,
    value: Int,
    onDismiss: () -> Unit,
    onAccept: (Int) -> Unit,
) {
    // Remembered without a key, so a new value passed in while the dialog stays open does not
    // reset the typed text.
    var text by remember { mutableStateOf(value.toString()) }
    val isError = remember(text) {
        try {
            // Zero is an error. Empty text, or digits beyond the Int range such as "3000000000",
            // make toInt throw and count as errors too.
            text.toInt() <= 0
        } catch (e: Exception) {
            true
        }
    }
    ConfirmationDialog(
        onDismiss = onDismiss,
        onAccept = { onAccept(text.toInt()) },
        title = title,
        acceptEnabled = !isError,
    ) { focusRequester ->
        TextEdit(
            value = text,
            onValueChange = { text = it.filter { it.isDigit() } },
            modifier =  Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .focusRequester(focusRequester),
            isError = isError,
            singleLine = false,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}
