/*
 * Shows a modal dialog that asks for a password before settings open and checks it against a
 * string resource. PasswordInput wraps TextEdit and changes its visual transformation as the text
 * changes: growth switches to PasswordVisualTransformationWithLastCharVisible, while a deletion or
 * a one-second pause switches back to PasswordVisualTransformation. PasswordConfirmDialog owns the
 * text and error state and requests focus for the field shortly after it appears. It clears focus
 * and hides the keyboard when it leaves composition. OK calls onSuccess on a match; otherwise it
 * raises the error and empties the field, and the next edit clears the error.
 */
package ru.jalnezo.simed.edoc.header

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.ui.components.TextEdit

/**
 * Holds its own transformation state, so callers only supply the text, the change callback and the
 * error flag.
 */
@Composable
private fun PasswordInput(
    password: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    modifier: Modifier = Modifier
) {
    var passwordTransformation by remember { mutableStateOf<VisualTransformation>(PasswordVisualTransformationWithLastCharVisible()) }
    // Holds the text as it was before the latest edit, so the effect below can tell an addition
    // from a deletion, e.g. "ab" to "abc" gives 2 < 3 and starts the timer.
    val prevPassword = remember { mutableStateOf(password) }
    // After a character was added, mask it again once a second has passed
    LaunchedEffect(password) {
        // A deletion or a same-length change returns at once, since onValueChange has already
        // chosen full masking for those cases.
        if (prevPassword.value.length >= password.length)
            return@LaunchedEffect

        // Each new password value cancels the running effect and starts a new one, so typing again
        // within the second restarts the wait.
        delay(1000)
        if (isActive)
            passwordTransformation = PasswordVisualTransformation()
    }
    TextEdit(
        value = password,
        onValueChange = remember(password, onValueChange) {
            {
                // Only growth, e.g. "ab" to "abc", gets
                // PasswordVisualTransformationWithLastCharVisible; shorter or equal-length results
                // are fully masked at once.
                passwordTransformation =
                    if (password.length < it.length) {
                        PasswordVisualTransformationWithLastCharVisible()
                    } else {
                        PasswordVisualTransformation()
                    }
                // Records the pre-edit text that the LaunchedEffect compares with once the new
                // value arrives.
                prevPassword.value = password
                onValueChange(it)
            }
        },
        modifier = modifier,
        true,
        isError = isError,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
        visualTransformation = passwordTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password
        )
    )
}

@Composable
fun PasswordConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val passwordValue = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    // Runs once per dialog, asking for focus 100 ms after the first composition.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequester.requestFocus()
    }
    // On leaving composition the focus is cleared with force and the keyboard is hidden, whether
    // the dialog closed by success, cancel or dismissal.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus(true)
            keyboardController?.hide()
        }
    }

    // Turning off the platform default width lets the Surface's 450 dp minimum width decide the
    // dialog size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.widthIn(min = 450.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 10.dp)
                    .width(IntrinsicSize.Min),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Введите пароль для доступа к настройкам",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                // Shown only between a failed OK and the next edit of the field.
                if (isError.value)
                    Text(
                        text = "Введен неверный пароль",
                        color = MaterialTheme.colorScheme.error
                    )

                PasswordInput(
                    password = passwordValue.value,
                    onValueChange = {
                        passwordValue.value = it
                        isError.value = false
                    },
                    isError = isError.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onDismiss,
                        content = {
                            Text(
                                text = "Отмена"
                            )
                        }
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    TextButton(
                        onClick = {
                            if (passwordValue.value == context.getString(R.string.settings_default_password)) {
                                onSuccess()
                            } else {
                                isError.value = true
                                // A wrong entry empties the field, so the next attempt starts from
                                // an empty string.
                                passwordValue.value = ""
                            }
                        },
                        content = {
                            Text(
                                text = "Ок"
                            )
                        }
                    )
                }
            }
        }
    }
}
