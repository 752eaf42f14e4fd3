/*
 * Defines composable slot lambdas for the senders list editor: a placeholder for the sender name
 * field and a black close icon.
 */
package ru.jalnezo.simed.edoc.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import ru.jalnezo.simed.edoc.ui.theme.secondaryText

/**
 * Single line with ellipsis, so a narrow field shows one truncated line instead of wrapping.
 */
internal val senderNamePlaceholder: @Composable () -> Unit = {
    Text(
        "Введите название отправителя",
        style = MaterialTheme.typography.bodyMedium,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        color = MaterialTheme.colorScheme.secondaryText(),
        maxLines = 1,
    )
}

/**
 * The null content description leaves the icon without accessibility text.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null, tint = Color.Black)
}
