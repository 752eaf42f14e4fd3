/*
 * Masks password input so that every character except the last shows as the mask character.
 */
package ru.jalnezo.simed.edoc.header

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Показывает все символы точками, кроме последнего введённого —
 * так пользователь видит только что нажатую клавишу.
 */
class PasswordVisualTransformationWithLastCharVisible(
    val mask: Char = '•'
) : VisualTransformation {
    /**
     * For example, "abc" becomes "••c". For empty text, the length minus one is -1, which is
     * clamped to 0, and takeLast(1) gives "", so the result is empty. The output is always as long
     * as the input, which is why the identity offset mapping fits.
     */
    override fun filter(text: AnnotatedString) = TransformedText(
        AnnotatedString(
            mask.toString().repeat((text.text.length - 1).coerceAtLeast(0)) +
                text.text.takeLast(1)
        ),
        OffsetMapping.Identity
    )

    /**
     * Instances with the same mask compare equal, and hashCode uses only the mask to stay
     * consistent with that.
     */
    override fun equals(other: Any?) = other is PasswordVisualTransformationWithLastCharVisible && mask == other.mask
    override fun hashCode() = mask.hashCode()
}
