/*
 * Shows a dialog for editing a list of sender names. Typing a name and pressing the add button
 * appends it, each row's delete button removes that row, and all edits stay in local Compose
 * state. Only the accept action passes the edited list to the caller. The shared LazyListState
 * lets the add handler scroll the list to the new entry, and the duplicate check keeps each name
 * usable as a stable item key.
 */
package ru.jalnezo.simed.edoc.settings

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simed.edoc.ui.components.ConfirmationDialog
import ru.jalnezo.simed.edoc.ui.components.TextButton
import ru.jalnezo.simed.edoc.ui.components.TextEdit
import ru.jalnezo.simed.edoc.ui.theme.secondaryText

/**
 * onAccept gets the current edited list, while onDismiss gets nothing, so edits are dropped when
 * the dialog is dismissed.
 */
@Composable
fun SendersListEdit(
    defaultValue: List<String>,
    onDismiss: () -> Unit,
    onAccept: (List<String>) -> Unit,
) {
    // The host activity must be a ComponentActivity, or this cast throws. It is used only to show
    // the duplicate-name toast.
    val activity = LocalActivity.current as ComponentActivity
    // Remembered outside the LazyColumn, so it survives the list leaving composition when it
    // becomes empty. The add handler uses it to scroll to the end.
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // remember has no key, so defaultValue is read only on first composition. A later change to
    // the argument does not reset the edits.
    var senderList by remember { mutableStateOf(defaultValue) }

    var newSender by remember { mutableStateOf("") }

    ConfirmationDialog(
        onDismiss = onDismiss,
        onAccept = { onAccept(senderList) },
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        title = "Список отправителей",
    ) { focusRequester ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The focusRequester comes from ConfirmationDialog, so any focus request made by
                // the dialog lands on this input field.
                TextEdit(
                    value = newSender,
                    onValueChange = { newSender = it },
                    modifier = Modifier
                        .weight(.9f)
                        .focusRequester(focusRequester),
                    placeholder = { Text(text = "Добавьте отправителя") },
                )
                // Enabled only for non-blank text. The text is stored exactly as typed, so "Anna"
                // and "Anna " count as different senders.
                TextButton(
                    text = "Добавить",
                    enabled = newSender.isNotBlank(),
                    onClick = {
                        if (senderList.contains(newSender)) {
                            // Duplicates are rejected because each name is also its LazyColumn
                            // key, and a lazy list does not allow two items with the same key.
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Отправитель с таким именем уже добавлен", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Builds a new list instead of changing the old one, so the state
                            // change triggers recomposition. The new name goes at the end.
                            senderList = senderList + newSender
                            newSender = ""
                            // Scroll to the newly added sender
                            scope.launch {
                                if (senderList.isNotEmpty())
                                    // Scrolls to the last index. For example, adding a third
                                    // sender gives size 3, so the list scrolls to item 2.
                                    state.animateScrollToItem(senderList.size - 1)
                            }
                        }
                    },
                )
            }
            // The empty placeholder uses the same 250dp height and border as the list, so the
            // dialog keeps its size when the first sender is added or the last is removed.
            if (senderList.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant,
                            shape = MaterialTheme.shapes.small
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Нет добавленных отправителей",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.secondaryText()
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant,
                            shape = MaterialTheme.shapes.small
                        ),
                    state = state,
                    contentPadding = PaddingValues(start = 16.dp),
                ) {
                    // Keying by name keeps each row's identity stable, which animateItem needs to
                    // animate insertions and removals.
                    itemsIndexed(
                        items = senderList,
                        key = { _, item -> item }
                    ) { index, item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateItem(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = item, style = MaterialTheme.typography.bodyMedium)
                            // Removes by position rather than by value. Tapping delete on B in [A,
                            // B, C] keeps every index except 1, giving [A, C].
                            IconButton(
                                onClick = { senderList = senderList.filterIndexed { i, _ -> i != index } }
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = null)
                            }
                        }
                    }
                }
            }
        }
    }
}
