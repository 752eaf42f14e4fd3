/*
 * Shows a confirmation dialog for entering the server URL. The text is local state, and a derived
 * error flag both marks the field and controls the accept button, so onAccept receives only a
 * non-empty URL that passed both checks.
 */
package ru.jalnezo.simed.edoc.settings

import android.util.Patterns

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
fun ServerUrlEdit(
    defaultValue: String,
    onDismiss: () -> Unit,
    onAccept: (String) -> Unit,
) {
    // Not keyed, so a changed defaultValue does not replace text already typed.
    var serverUrl by remember { mutableStateOf(defaultValue) }
    // Empty text is not flagged, so an empty field is not shown in error. Otherwise the text must
    // pass both Patterns.WEB_URL and an explicit http or https scheme check. For example,
    // "example.com" fails the scheme regex and is an error.
    val isError = remember(serverUrl) {
        serverUrl.isNotEmpty()
                && (!Patterns.WEB_URL.matcher(serverUrl).matches()
                || !serverUrl.matches("^https?://.+".toRegex()))
    }
    ConfirmationDialog(
        onDismiss = onDismiss,
        onAccept = { onAccept(serverUrl) },
        title = "Введите URL-адрес сервера ЭДок",
        acceptEnabled = !isError && serverUrl.isNotEmpty(),
    ) { focusRequester ->
        TextEdit(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .focusRequester(focusRequester),
            isError = isError,
            singleLine = false,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
    }
}
