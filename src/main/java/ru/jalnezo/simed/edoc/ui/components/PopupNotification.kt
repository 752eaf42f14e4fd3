/*
 * Provides animated pop-up notification cards for Compose screens. The base composable takes a
 * visibility flag, an optional icon and free content, and it handles the slide-and-fade animation
 * and the card layout. The text and error variants only build content, an icon or colours and then
 * delegate to it, so layout and motion stay the same for all three.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Callers own the visible flag: toggling it runs the enter or exit animation. The default colours
 * read the theme at the call site.
 */
@Composable
fun PopupNotification(
    modifier: Modifier = Modifier,
    visible: Boolean,
    fromTop: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
    colors: CardColors = CardDefaults.elevatedCardColors(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.outline,
    ),
    content: @Composable () -> Unit
) {
    // Slide from above when fromTop, otherwise from below, by half the height
    val direction = if (fromTop) -1 else 1
    // The lambda receives the full content height, so a card 80 px tall starts at -40 when fromTop
    // (direction -1) and at +40 otherwise, then settles at 0 while fading in.
    val enter = slideInVertically(initialOffsetY = { direction * it / 2 }) + fadeIn()
    // Exit mirrors enter, moving back toward the same edge while fading out.
    val exit = slideOutVertically(targetOffsetY = { direction * it / 2 }) + fadeOut()

    // AnimatedVisibility keeps the card composed until the exit animation ends, then removes it.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // This outer padding keeps the card off the screen edges; the row padding below is the
        // card's inner margin.
        ElevatedCard(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            shape = MaterialTheme.shapes.medium,
            colors = colors,
        ) {
            // spacedBy adds gaps only between emitted children, so a null icon leaves no gap
            // before the content.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                icon?.invoke()
                content()
            }
        }
    }
}

/**
 * Wraps plain text in the base popup, keeping the caller's optional icon and the default colours.
 */
@Composable
fun PopupTextNotification(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean,
    fromTop: Boolean = true,
    icon: @Composable (() -> Unit)? = null
) {
    PopupNotification(
        modifier = modifier,
        visible = visible,
        fromTop = fromTop,
        icon = icon,
        content = {
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}

/**
 * Has no colours or icon parameter; the warning icon and error colours are fixed.
 */
@Composable
fun PopupErrorNotification(
    text: String,
    visible: Boolean,
    modifier: Modifier = Modifier,
    fromTop: Boolean = true
) {
    val colors = CardDefaults.elevatedCardColors(
        containerColor = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onError,
    )

    // The icon has a null contentDescription, so accessibility services treat it as decorative and
    // rely on the text.
    PopupNotification(
        modifier = modifier,
        visible = visible,
        fromTop = fromTop,
        icon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null
            )
        },
        colors = colors,
        content =  {
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}
