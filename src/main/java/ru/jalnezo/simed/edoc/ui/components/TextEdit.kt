/*
 * Provides TextEdit, a single-field text input that takes and reports a plain String while keeping
 * cursor selection and IME composition in its own TextFieldValue state. The caller's value always
 * supplies the text, and the internal state supplies selection and composition. Edits from
 * BasicTextField update that state, and onValueChange is called only when the text itself changes.
 * The decoration draws its own border and background around Material3's DecorationBox, which adds
 * the placeholder and prefix, and an optional trailing icon.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A stateless String API for the caller: the text is whatever value is passed, and nothing is
 * shown changed until the caller passes the new string back through value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    disabledBackgroundColor: Color = Color.LightGray,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    readOnly: Boolean = false,
    isError: Boolean = false,
    shape: Shape = TextFieldDefaults.shape,
    textAlign: TextAlign = TextAlign.Unspecified,
    prefix: @Composable (() -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedPlaceholderColor = Color.LightGray,
        unfocusedPlaceholderColor = Color.LightGray,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
    ),
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    scrollToEndOnFocus: Boolean = false,
    interactionSource: MutableInteractionSource? = null,
) {
    // When no interactionSource is passed, a remembered one is created so that focus can still be
    // observed; the same source goes to BasicTextField and DecorationBox, so both see the same
    // focus state.
    val source = remember { interactionSource ?: MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()

    // The order sets precedence: an error colours the border even while focused or disabled, and
    // disabled wins over focus.
    val borderColor = when {
        isError -> MaterialTheme.colorScheme.error
        !enabled -> Color.Gray
        focused -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }

    // Starts with a collapsed selection at the end when scrollToEndOnFocus is set, for example
    // "abc" gives TextRange(3, 3), and otherwise at the start.
    @Suppress("AssignedValueIsNeverRead")
    var innerValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = value,
                selection = if (scrollToEndOnFocus) TextRange(value.length, value.length) else TextRange.Zero
            )
        )
    }
    // The caller's text replaces the stored text on every recomposition, while the stored
    // selection and composition are kept.
    val currentValue = innerValue.copy(text = value)
    // Store the current selection and composition back into the state when they differ.
    val innerValueSelectionSync = remember(currentValue) {
        {
            // Text is left out of the comparison, so the state is written only when selection or
            // composition differ, not on every pass.
            if (currentValue.selection != innerValue.selection ||
                currentValue.composition != innerValue.composition
            ) {
                innerValue = currentValue
            }
        }
    }
    // SideEffect runs the sync after each successful composition, so the state is not written
    // while composition is running.
    SideEffect(innerValueSelectionSync)

    // Keyed on value, so this resets to the caller's text each time a new value arrives.
    val lastValue = remember(value) { mutableStateOf(value) }
    val innerOnValueChange = remember(onValueChange, lastValue) {
        { newInnerValue: TextFieldValue ->
            innerValue = newInnerValue

            // Cursor moves keep the text the same: with "abc" and lastValue "abc", no callback
            // fires. Typing "abcd" fires the callback once and stores "abcd", so a second report
            // of the same text before the caller recomposes is not forwarded.
            if (lastValue.value != newInnerValue.text) {
                lastValue.value = newInnerValue.text
                onValueChange(newInnerValue.text)
            }
        }
    }

    // Runs when first composed and again when either key changes. It moves the cursor to the end
    // only if the field is editable, for example "hello" gives TextRange(5).
    LaunchedEffect(scrollToEndOnFocus, readOnly) {
        if (scrollToEndOnFocus && !readOnly) {
            innerValue = TextFieldValue(text = value, selection = TextRange(value.length))
        }
    }

    // Font size is fixed at 15.sp, and only textAlign comes from the caller.
    val textStyle = TextStyle.Default.copy(fontSize = 15.sp, textAlign = textAlign)
    BasicTextField(
        value = currentValue,
        onValueChange = innerOnValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = source,
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .border(1.dp, borderColor, MaterialTheme.shapes.small)
                    .background(
                        if (enabled) Color.Transparent else disabledBackgroundColor,
                        MaterialTheme.shapes.small
                    )
                    .padding(contentPadding),
                horizontalArrangement = if (textAlign != TextAlign.Center) {
                    // Without centring, the text column and the trailing icon are pushed to
                    // opposite ends.
                    Arrangement.SpaceBetween
                } else {
                    // With centred text, the column and icon are centred together as a group.
                    Arrangement.Center
                },
                verticalAlignment = verticalAlignment
            ) {
                // The weight lets the text column take all the width the trailing icon leaves.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = if (textAlign == TextAlign.Center) {
                        Alignment.CenterHorizontally
                    } else {
                        Alignment.Start
                    }
                ) {
                    // Padding is zero here because the Row already applies contentPadding. The
                    // default colours make the container and indicator transparent, so only the
                    // Row's border and background are visible.
                    TextFieldDefaults.DecorationBox(
                        value = value,
                        innerTextField = innerTextField,
                        enabled = enabled,
                        singleLine = singleLine,
                        visualTransformation = visualTransformation,
                        interactionSource = source,
                        isError = isError,
                        placeholder = placeholder,
                        prefix = prefix,
                        shape = shape,
                        colors = colors,
                        contentPadding = PaddingValues(0.dp)
                    )
                }
                // The icon is outside the weighted column, so it sits after the text at the row's
                // end.
                trailingIcon?.invoke()
            }
        }
    )
}
