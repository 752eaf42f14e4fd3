/*
 * Shows a header menu button whose dropdown holds one settings entry. Picking it closes the
 * dropdown and raises a password confirmation dialog, and onNavigateToSettings runs only from that
 * dialog's success callback. Two remembered flags decide what is on screen: one for the dropdown
 * and one for the dialog.
 */
package ru.jalnezo.simed.edoc.header

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun HeaderMenu(
    onNavigateToSettings: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }

    // The dialog appears whenever its flag is set. Dismissing it only clears the flag, so
    // navigation happens only through onSuccess.
    if (showPasswordDialog) {
        PasswordConfirmDialog(
            onDismiss = { showPasswordDialog = false },
            onSuccess = {
                showPasswordDialog = false
                onNavigateToSettings()
            }
        )
    }

    Box {
        // Toggling means a second tap on the button closes an open dropdown.
        IconButton(onClick = { expanded = !expanded }) {
            Icon(Icons.Default.Menu, contentDescription = "Меню")
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // The dropdown is closed before the dialog flag is set, so the two are never shown
            // together.
            DropdownMenuItem(
                text = { Text("Настройки") },
                onClick = {
                    expanded = false
                    showPasswordDialog = true
                },
                leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
            )
        }
    }
}
