/*
 * Compose buttons for the app share one look: a filled button that animates between its enabled
 * and disabled colors and shows a delayed loading spinner, a variant that passes tertiary colors
 * to it, an outlined button with an animated border, and an uppercase text button. SecondaryButton
 * only picks colors and hands everything else to PrimaryButton. The loading and animation state of
 * each button is held per call site through remember and animateColorAsState.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    singleLine: Boolean = false,
    icon: @Composable (() -> Unit)? = null,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        disabledContainerColor = MaterialTheme.colorScheme.inverseSurface,
        disabledContentColor = MaterialTheme.colorScheme.inverseOnSurface
    ),
    onClick: () -> Unit
) {
    // Becomes true 250 ms after isLoading turns true, so a short load never flashes the spinner.
    var isLoadingVisible by remember { mutableStateOf(false) }
    // The button is disabled as soon as isLoading is true, even during the 250 ms before the
    // spinner appears. This blocks further clicks during that time.
    val isButtonEnabled = enabled && !isLoading && !isLoadingVisible

    // Both colors tween over 250 ms between the enabled and disabled pair whenever isButtonEnabled
    // changes.
    val animatedContainer by animateColorAsState(
        targetValue = if (isButtonEnabled) colors.containerColor else colors.disabledContainerColor,
        animationSpec = tween(250)
    )
    val animatedContent by animateColorAsState(
        targetValue = if (isButtonEnabled) colors.contentColor else colors.disabledContentColor,
        animationSpec = tween(250)
    )

    // show loading indicator only after a short delay once loading starts
    LaunchedEffect(isLoading) {
        // The effect restarts on each change of isLoading and cancels any pending delay. If
        // loading ends after 100 ms, the delay is cancelled and isLoadingVisible never turns true.
        if (isLoading) {
            delay(250)
            isLoadingVisible = true
        } else {
            isLoadingVisible = false
        }
    }

    // A leading slot is drawn when the spinner is visible or when an icon is given.
    val hasIcon = isLoadingVisible || icon != null

    // The enabled and disabled slots both get the animated colors. Otherwise the Button would
    // switch colors at once when enabled flips, and the tween would not be seen.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = isButtonEnabled,
        shape = MaterialTheme.shapes.small,
        colors = colors.copy(
            containerColor = animatedContainer,
            contentColor = animatedContent,
            disabledContainerColor = animatedContainer,
            disabledContentColor = animatedContent,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
    ) {
        if (hasIcon) {
            when {
                // The spinner takes the place of the icon while loading is visible.
                isLoadingVisible -> ButtonLoadingIndicator()
                icon != null -> icon()
            }
            Spacer(Modifier.width(10.dp))
        }
        // When singleLine is false, the text may wrap to any number of lines, so the ellipsis only
        // takes effect in single-line mode.
        Text(text = text, overflow = TextOverflow.Ellipsis, maxLines = if (singleLine) 1 else Int.MAX_VALUE)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    singleLine: Boolean = false,
    icon: @Composable (() -> Unit)? = null
) {
    // Only the colors differ from the primary button: tertiary container colors while enabled, and
    // the same inverse-surface pair while disabled.
    PrimaryButton(
        text = text,
        modifier = modifier,
        enabled = enabled,
        isLoading = isLoading,
        singleLine = singleLine,
        icon = icon,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            disabledContainerColor = MaterialTheme.colorScheme.inverseSurface,
            disabledContentColor = MaterialTheme.colorScheme.inverseOnSurface,
        ),
        onClick = onClick
    )
}

@Composable
fun OutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // The border and the disabled text both use this color, and it animates over 250 ms when
    // enabled changes.
    val color = when (enabled) {
        true -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.inverseOnSurface
    }
    val animatedOutline by animateColorAsState(targetValue = color, animationSpec = tween(250))
    // Only the disabled colors are overridden. Enabled colors come from the outlinedButtonColors
    // defaults.
    OutlinedButton(
        onClick = onClick,
        shape = MaterialTheme.shapes.small,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            disabledContainerColor = MaterialTheme.colorScheme.background,
            disabledContentColor = animatedOutline
        ),
        border = BorderStroke(1.dp, animatedOutline)
    ) {
        icon?.invoke()
        Spacer(Modifier.width(10.dp))
        Text(text = text)
    }
}

@Composable
fun TextButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    androidx.compose.material3.TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled
    ) {
        // When disabled, the text uses the ambient content color instead of the primary color.
        Text(
            text = text.uppercase(),
            color = if (enabled) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ButtonLoadingIndicator() {
    // A fixed gray 19 dp spinner with no visible track, sized to sit beside the button text.
    CircularProgressIndicator(
        modifier = Modifier.size(19.dp),
        color = Color.Gray,
        strokeWidth = 2.dp,
        trackColor = Color.Transparent,
    )
}
