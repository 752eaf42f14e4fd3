/*
 * A Compose settings screen where the user views, edits and saves the server URL, the sender list
 * and three intervals measured in seconds, stored in the preferences DataStore. Values are read
 * once when the screen is first composed and held in saveable state. They change only through edit
 * dialogs, and each dialog raises a sticky changed flag when the accepted value differs from the
 * old one. Saving starts when the Save button or the back-confirmation dialog sets a trigger flag.
 * After a successful write, first-time setup also loads the colour scheme, then a package-scoped
 * broadcast is sent and onSettingsSaved runs. A separate button checks the connection using the
 * URL as currently edited.
 */
package ru.jalnezo.simed.edoc

import android.content.Intent
import android.util.Patterns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.jalnezo.simed.edoc.api.ApiClient
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.settings.IntParamEdit
import ru.jalnezo.simed.edoc.settings.SendersListEdit
import ru.jalnezo.simed.edoc.settings.ServerUrlEdit
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.settings.dataStore
import ru.jalnezo.simed.edoc.ui.components.ConfirmationDialog
import ru.jalnezo.simed.edoc.ui.components.InformationBlock
import ru.jalnezo.simed.edoc.ui.components.PrimaryButton
import ru.jalnezo.simed.edoc.ui.theme.secondaryText

/**
 * onSettingsSaved is called only after the DataStore write, and on first setup the colour-scheme
 * load, both succeed. onNavigateBack is called when leaving without saving: from back when nothing
 * changed or the settings were never initialised, or when the user declines the save dialog.
 */
@Composable
fun SettingsScreen(
    onSettingsSaved: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // The cast throws if the host activity is not a ComponentActivity. The activity is then used
    // as the view model store owner, so this screen gets the same view model instance as other
    // screens of that activity.
    val context = LocalActivity.current as ComponentActivity
    val viewModel = viewModel<ApplicationDataViewModel>(viewModelStoreOwner = context)
    val scope = rememberCoroutineScope()
    // Used as the key of the save effect below, so setting it to true relaunches that effect. Each
    // failure path resets it to false, so the next press changes the key again and retries the
    // save.
    var saveTrigger by rememberSaveable { mutableStateOf(false) }
    var isSaving by rememberSaveable { mutableStateOf(false) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // The flag is only ever OR-ed, so it never goes back to false. Changing the URL from A to B
    // sets it, and changing B back to A keeps it true.
    var anyChangedState by rememberSaveable { mutableStateOf(false) }
    var connectionState by rememberSaveable { mutableStateOf(ConnectionState.NotChecked) }
    var connectionErrorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var showBackDialog by rememberSaveable { mutableStateOf(false) }

    // Blocks until the first DataStore snapshot arrives, so the server URL below can be set up
    // during this first composition. remember keeps the snapshot and skips later reads.
    val preferences = remember { runBlocking { context.dataStore.data.first() } }
    // Captured once on entry and not re-read after a save. It decides the back behaviour, the
    // information block and whether the colour scheme is loaded after saving.
    val settingsInitialized = remember { SettingsManager.isInitialized(context) }
    // The initial lambda runs only on first composition. After that, rememberSaveable restores the
    // edited list across configuration changes instead of reloading the stored one.
    val sendersList = rememberSaveable { mutableStateOf(SettingsManager.getSenders(context)) }
    // Falls back to the URL from string resources when no URL key is stored yet.
    val serverUrl = rememberSaveable {
        mutableStateOf(
            preferences[SettingsManager.SERVER_URL] ?: context.getString(R.string.server_url)
        )
    }
    val pollIntervalServerForDocuments = rememberSaveable { mutableIntStateOf(SettingsManager.getPollInterval(context)) }
    val pollIntervalServerForDocumentsCancellation = rememberSaveable { mutableIntStateOf(SettingsManager.getSignCancelPollInterval(context)) }
    val adsScrollInterval = rememberSaveable { mutableIntStateOf(SettingsManager.getAdsScrollInterval(context)) }
    var serverUrlShowEdit by remember { mutableStateOf(false) }
    var sendersListShowEdit by remember { mutableStateOf(false) }
    var pollIntervalServerForDocumentsShowEdit by remember { mutableStateOf(false) }
    var pollIntervalServerForDocumentsCancellationShowEdit by remember { mutableStateOf(false) }
    var adsScrollIntervalShowEdit by remember { mutableStateOf(false) }
    val apiService = remember(serverUrl.value) { ApiClient.getService(context) }

    // The save prompt appears only when something was edited on an already initialised setup.
    // During first setup, back always navigates away directly.
    BackHandler {
        if (anyChangedState && settingsInitialized) {
            showBackDialog = true
        } else {
            onNavigateBack()
        }
    }

    // The effect also runs on first composition with the key still false, so this early return
    // keeps it from saving on entry.
    LaunchedEffect(saveTrigger) {
        if (!saveTrigger) return@LaunchedEffect

        // Drives the Save button's loading indicator while the write and the optional
        // colour-scheme load run.
        isSaving = true
        try {
            // One edit call writes all the keys together, so a failure leaves none of them
            // changed.
            context.dataStore.edit { preferences ->
                saveSettings(
                    preferences, serverUrl, sendersList, pollIntervalServerForDocuments,
                    pollIntervalServerForDocumentsCancellation, adsScrollInterval
                )
            }
        } catch (e: Exception) {
            // Setting this text fires the toast effect below.
            errorMessage = "Не удалось сохранить настройки: ${e.message}"
            isSaving = false
            saveTrigger = false
            return@LaunchedEffect
        }

        // On first setup the colour scheme is loaded after the write. If loading fails, the
        // settings stay saved but the screen remains open and shows an error.
        if (!settingsInitialized) {
            val result = viewModel.updateColorScheme()
            if (!result) {
                errorMessage = "Не удалось загрузить цветовую схему приложения"
                isSaving = false
                saveTrigger = false
                return@LaunchedEffect
            }
        }
        isSaving = false
        // setPackage limits delivery of the broadcast to receivers inside this app.
        val intent = Intent(SettingsManager.SETTINGS_UPDATED_BROADCAST).apply {
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
        onSettingsSaved.invoke()
    }

    // Keyed on the message, so a toast is shown each time a new non-null text is set.
    LaunchedEffect(errorMessage) {
        val message = errorMessage
        if (message != null) {
            context.runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Accept starts the same save path as the Save button. Decline leaves without saving. Dismiss
    // only closes the dialog and keeps the screen.
    if (showBackDialog) {
        ConfirmationDialog(
            onDismiss = { showBackDialog = false },
            onAccept = {
                showBackDialog = false
                saveTrigger = true
            },
            onDecline = {
                showBackDialog = false
                onNavigateBack()
            },
            confirmText = "ДА",
            declineText = "НЕТ"
        ){
            Text("Сохранить настройки?")
        }
    }
    // Each edit dialog is shown while its flag is true; the matching row below sets the flag. On
    // accept the dialog closes, the changed flag is OR-ed with whether the new value differs, and
    // the value is stored.
    if (serverUrlShowEdit) {
        ServerUrlEdit(
            defaultValue = serverUrl.value,
            onDismiss = { serverUrlShowEdit = false },
            onAccept = {
                serverUrlShowEdit = false
                anyChangedState = anyChangedState || serverUrl.value != it
                serverUrl.value = it
            }
        )
    }
    // Compares lists with !=, which checks contents in order, so a reordered list counts as a
    // change.
    if (sendersListShowEdit) {
        SendersListEdit(
            defaultValue = sendersList.value,
            onDismiss = { sendersListShowEdit = false },
            onAccept = {
                sendersListShowEdit = false
                anyChangedState = anyChangedState || sendersList.value != it
                sendersList.value = it
            }
        )
    }
    // Edits the document poll interval in seconds; the same accept pattern applies to the two
    // dialogs that follow.
    if (pollIntervalServerForDocumentsShowEdit) {
        IntParamEdit(
            title = "Интервал опроса сервера на наличие документов для подписания, секунд",
            value = pollIntervalServerForDocuments.intValue,
            onDismiss = { pollIntervalServerForDocumentsShowEdit = false },
            onAccept = {
                pollIntervalServerForDocumentsShowEdit = false
                anyChangedState = anyChangedState || pollIntervalServerForDocuments.intValue != it
                pollIntervalServerForDocuments.intValue = it
            }
        )
    }
    if (pollIntervalServerForDocumentsCancellationShowEdit) {
        IntParamEdit(
            title = "Интервал опроса сервера на актуальность подписания текущего пакета документов, секунд",
            value = pollIntervalServerForDocumentsCancellation.intValue,
            onDismiss = { pollIntervalServerForDocumentsCancellationShowEdit = false },
            onAccept = {
                pollIntervalServerForDocumentsCancellationShowEdit = false
                anyChangedState = anyChangedState || pollIntervalServerForDocumentsCancellation.intValue != it
                pollIntervalServerForDocumentsCancellation.intValue = it
            }
        )
    }
    if (adsScrollIntervalShowEdit) {
        IntParamEdit(
            title = "Длительность показа одного слайда на главном экране, секунд",
            value = adsScrollInterval.intValue,
            onDismiss = { adsScrollIntervalShowEdit = false },
            onAccept = {
                adsScrollIntervalShowEdit = false
                anyChangedState = anyChangedState || adsScrollInterval.intValue != it
                adsScrollInterval.intValue = it
            }
        )
    }
    // Unweighted children are measured first, so the weighted scrolling part gets the height left
    // over by the save row. This keeps the Save button visible at the bottom.
    Column {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.9f)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                text = "Настройки",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                style = MaterialTheme.typography.titleLarge
            )

            // Shown only during first setup, telling the user the sender list must be filled in.
            if (!settingsInitialized) {
                InformationBlock(
                    text = "Необходима первоначальная настройка. Задайте список отправителей.",
                    modifier = Modifier
                        .padding(start = 10.dp, end = 10.dp, bottom = 20.dp)
                        .fillMaxWidth()
                )
            }

            Divider()
            // An empty URL is shown as "Не задан" instead of a blank line.
            val serverUrlText = if(serverUrl.value.isEmpty()) { "Не задан" } else { serverUrl.value }
            SettingsItem(title = "URL-адрес сервера", value = serverUrlText) {
                serverUrlShowEdit = true
            }
            Divider()
            // Senders are joined with ", ", so ["A", "B"] reads "A, B". An empty list gives an
            // empty string, which ifEmpty replaces with "Не задан".
            val sendersListText = sendersList.value
                .joinToString(separator = ", ")
                .ifEmpty { "Не задан" }
            SettingsItem(title = "Список отправителей", value = sendersListText) {
                sendersListShowEdit = true
            }
            Divider()
            SettingsItem(title = "Интервал опроса сервера на наличие документов", value = "${pollIntervalServerForDocuments.intValue} сек") {
                pollIntervalServerForDocumentsShowEdit = true
            }
            Divider()
            SettingsItem(title = "Интервал опроса сервера на актуальность подписания документов", value = "${pollIntervalServerForDocumentsCancellation.intValue} сек") {
                pollIntervalServerForDocumentsCancellationShowEdit = true
            }
            Divider()
            SettingsItem(title = "Длительность показа слайдов на главном экране", value = "${adsScrollInterval.intValue} сек") {
                adsScrollIntervalShowEdit = true
            }

            Divider()

            // Кнопка проверки соединения
            PrimaryButton(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 10.dp),
                text = "Проверить соединение",
                onClick = {
                    connectionState = ConnectionState.Loading
                    connectionErrorMessage = null
                    val serverUrlValue = serverUrl.value
                    if (!Patterns.WEB_URL.matcher(serverUrlValue).matches()) {
                        // matches() requires the whole string to be a web URL. On failure the
                        // state returns to NotChecked, a toast is shown and no request is made.
                        connectionState = ConnectionState.NotChecked
                        context.runOnUiThread {
                            Toast.makeText(context, "Указан некорректный URL", Toast.LENGTH_LONG).show()
                        }
                    }
                    else {
                        // Checks the URL as currently edited, which may not be saved yet.
                        scope.launch {
                            // The current values are copied into local MutableState holders, which
                            // are passed to the check. Whatever the holders contain after the call
                            // returns is copied back into the screen's state.
                            val state = mutableStateOf(connectionState)
                            val error = mutableStateOf(connectionErrorMessage)
                            checkServerConnection(context, serverUrlValue, sendersList, state, error)
                            connectionState = state.value
                            connectionErrorMessage = error.value
                        }
                    }
                }
            )
            // Статус соединения
            val connectionStatusIcon: ImageVector
            val connectionStatusIconColor: Color
            // NotChecked and Loading share the info icon; only the message text tells them apart.
            when (connectionState) {
                ConnectionState.NotChecked, ConnectionState.Loading -> {
                    connectionStatusIcon = Icons.Outlined.Info
                    connectionStatusIconColor = colorResource(id = R.color.tertiary)
                }

                ConnectionState.Success -> {
                    connectionStatusIcon = Icons.Outlined.CheckCircle
                    connectionStatusIconColor = colorResource(id = R.color.success)
                }

                ConnectionState.Error -> {
                    connectionStatusIcon = Icons.Outlined.Warning
                    connectionStatusIconColor = colorResource(id = R.color.on_error)
                }
            }
            // In the Error state with no message, a generic "unknown error" text is shown.
            val connectionStatusMessage: String = when(connectionState) {
                ConnectionState.NotChecked -> "Нажмите на кнопку, чтобы проверить соединение с сервером"
                ConnectionState.Loading -> "Выполняется проверка соединения ..."
                ConnectionState.Success -> "Соединение установлено"
                ConnectionState.Error -> "Ошибка: ${connectionErrorMessage ?: "неизвестная ошибка"}"
            }
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The icon has no content description because the status text beside it carries
                // the meaning.
                Icon(connectionStatusIcon, null, tint = connectionStatusIconColor)
                Text(
                    modifier = Modifier.padding(top = 4.dp),
                    text = connectionStatusMessage,
                    color = if(connectionState == ConnectionState.Error) { colorResource(R.color.on_error) } else { Color.Unspecified },
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            }

            Divider()
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Save is enabled only when the URL is non-empty and at least one sender is set. It
            // does not depend on the changed flag, so unchanged values can also be saved.
            val isSaveButtonEnabled = serverUrl.value.isNotEmpty() && sendersList.value.isNotEmpty()
            PrimaryButton(
                text = "Сохранить",
                enabled = isSaveButtonEnabled,
                isLoading = isSaving,
                onClick = {
                    saveTrigger = true
                }
            )
        }
    }
}

/**
 * Renders one settings row: title, current value below it and a trailing arrow; a tap anywhere on
 * the row calls onClick.
 */
@Composable
private fun SettingsItem(title: String, value: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the whole padded area responds to taps and shows the
    // ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the width left beside the arrow icon, so long values never
        // push the arrow off the row.
        Column(modifier = Modifier.weight(0.9f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = value,
                color = MaterialTheme.colorScheme.secondaryText(),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Color.Black
        )
    }
}

/**
 * Dp.Hairline draws a one-pixel line at any screen density, in the theme's tertiaryContainer
 * colour.
 */
@Composable
private fun Divider() {
    HorizontalDivider(
        thickness = Dp.Hairline,
        color = MaterialTheme.colorScheme.tertiaryContainer
    )
}
