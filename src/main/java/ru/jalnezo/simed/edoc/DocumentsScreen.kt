/*
 * Renders the screen where the user reviews documents and signs or declines them, driven by flows
 * in an activity-scoped ApplicationDataViewModel. The layout branches on isWideScreen(): wide
 * screens put the file list and button panel beside the PDF viewer, while narrow screens stack the
 * list, viewer and buttons. Declining goes through a confirmation dialog whose accept calls
 * cancelSigning(). Keyed effects then react to view model state: they close the dialog once
 * isCancelled turns true, navigate back on decline success, clear the send error after 5 seconds
 * and auto-hide the dialog after 7 seconds.
 */
package ru.jalnezo.simed.edoc

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.ui.components.ConfirmationDialog
import ru.jalnezo.simed.edoc.ui.components.DocList
import ru.jalnezo.simed.edoc.ui.components.HelperItem
import ru.jalnezo.simed.edoc.ui.components.PdfViewer
import ru.jalnezo.simed.edoc.ui.components.PopupErrorNotification
import ru.jalnezo.simed.edoc.ui.components.PrimaryButton
import ru.jalnezo.simed.edoc.ui.components.SecondaryButton
import ru.jalnezo.simed.edoc.utils.MeasureViewSize
import ru.jalnezo.simed.edoc.utils.isWideScreen

/**
 * Only the label depends on isMultipleDocs: it uses the "sign all" wording when several documents
 * are listed and the single-document wording otherwise.
 */
@Composable
private fun AcceptButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isMultipleDocs: Boolean = true,
    onClick: () -> Unit
) {
    PrimaryButton(
        text = if (isMultipleDocs) "Подписать все" else "Подписать",
        modifier = modifier,
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * No enabled flag is passed, so this button's busy state comes only through isLoading, unlike
 * AcceptButton, which is disabled while loading.
 */
@Composable
private fun DeclineButton(modifier: Modifier = Modifier, isLoading:Boolean = false, onClick: () -> Unit) {
    SecondaryButton(
        text = "Отклонить",
        modifier = modifier,
        onClick = onClick,
        isLoading = isLoading,
    )
}

/**
 * A probe layout with empty click handlers, passed as the measured content in SignButtonsPanel to
 * find how wide the two buttons are side by side at their natural size.
 */
@Composable
private fun DefaultButtonPanel() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AcceptButton {

        }
        Spacer(modifier = Modifier.width(16.dp))
        DeclineButton {

        }
    }
}

@Composable
private fun SignButtonsPanel(onAccept: () -> Unit, onDecline: () -> Unit, isLoading: Boolean, isMultipleDocs: Boolean = true) {
    // With several documents on a wide screen, the panel sits inside the list column, which has
    // weight 0.3 against the viewer's 0.7, so it gets 30% of the screen. For example, a 1000 dp
    // screen leaves a 300 dp budget; otherwise the whole screen width is the budget.
    val widthBlockPercent = if (isWideScreen() && isMultipleDocs) 0.3 else 1.0
    val availableWidth = LocalConfiguration.current.screenWidthDp * widthBlockPercent
    // измеряем ширину панели кнопок, чтобы выбрать вертикальную или горизонтальную раскладку
    MeasureViewSize(
        measured = {
            DefaultButtonPanel()
        }
    ) { size ->
        val actualWidth = size.width
        // The probe row's width is compared as a plain number against the dp budget. With a 340 dp
        // probe and a 300 dp budget, the buttons do not fit in a row, so they are stacked full
        // width in a column.
        if (actualWidth.value > availableWidth) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Accept is disabled while data is being sent, so a second sign request cannot
                // start during a send.
                AcceptButton(
                    Modifier.fillMaxWidth(),
                    !isLoading,
                    isMultipleDocs = isMultipleDocs
                ) { onAccept() }
                Spacer(modifier = Modifier.height(8.dp))
                DeclineButton(Modifier.fillMaxWidth(), isLoading) { onDecline() }
            }
        } else {
            // The buttons fit side by side here. On a wide screen with a single document the row
            // takes only half the width, and weight(1f) on each button splits the row equally
            // between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth(if (isWideScreen() && !isMultipleDocs) 0.5f else 1f)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                AcceptButton(
                    Modifier.weight(1f),
                    !isLoading,
                    isMultipleDocs = isMultipleDocs
                ) { onAccept() }
                Spacer(modifier = Modifier.width(16.dp))
                DeclineButton(Modifier.weight(1f), isLoading) { onDecline() }
            }
        }
    }
}


/**
 * onSignRequested is called only from the accept button, after the previous send error is cleared.
 * onNavigateBack is called only after the view model reports a successful decline.
 */
@Composable
fun DocumentsScreen(
    onNavigateBack: () -> Unit,
    onSignRequested: () -> Unit
) {
    //проверяем, включен ли портретный режим
    val isPortrait = !isWideScreen()
    // Converts the window's pixel height to dp, so it can cap the portrait file list's height.
    val containerHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    // The view model is scoped to the hosting activity, so every screen in that activity shares
    // one instance. The cast requires the screen to be hosted in a ComponentActivity.
    val applicationDataViewModel = viewModel<ApplicationDataViewModel>(LocalActivity.current as ComponentActivity)

    // список файлов
    val fileList = applicationDataViewModel.fileList.collectAsState()
    // значение процесс отправки данных на сервер
    val isSendingData = applicationDataViewModel.isSendingData.collectAsState()

    // A successful decline drives navigation back, and a decline error drives the popup at the
    // bottom of the screen.
    val isDeclined = applicationDataViewModel.isDeclineSuccess.collectAsState()
    val declineError = applicationDataViewModel.sendError.collectAsState()

    // флаг показа диалогового окна для подтверждения отказа от подписания документов
    var showSignDeclineConfirmDialog by remember { mutableStateOf(false) }

    // This flag becoming true is what closes the confirmation dialog after cancelSigning().
    val isSigningCancelled = applicationDataViewModel.isCancelled.collectAsState()

    // Keyed on the flag, so the effect runs only when the cancellation state changes.
    LaunchedEffect(isSigningCancelled.value) {
        if(isSigningCancelled.value){
            showSignDeclineConfirmDialog = false
        }
    }

    // Leaves the screen as soon as the decline succeeds.
    LaunchedEffect(isDeclined.value) {
        if(isDeclined.value){
            onNavigateBack()
        }
    }

    // Clears the error after 5 seconds, which hides the popup. A new error value restarts the
    // effect and therefore the 5-second wait.
    LaunchedEffect(declineError.value) {
        if(declineError.value != null) {
            delay(5000)
            applicationDataViewModel.resetSendDataError()
        }
    }

    // Closes an unanswered dialog after 7 seconds. Closing it earlier changes the key, which
    // cancels the pending delay.
    LaunchedEffect(showSignDeclineConfirmDialog) {
        if(showSignDeclineConfirmDialog) {
            delay(7.seconds)
            showSignDeclineConfirmDialog = false
        }
    }

    // блокируем системную кнопку «Назад» на этом экране
    BackHandler {

    }

    // Answering "yes" only calls cancelSigning(). The dialog stays open until isCancelled turns
    // true, the user dismisses it, or the 7-second timeout fires.
    if(showSignDeclineConfirmDialog) {
        ConfirmationDialog(
            onDismiss = { showSignDeclineConfirmDialog = false },
            onAccept = {
                applicationDataViewModel.cancelSigning()
            },
            title = "Подтвердите отказ от подписания документов",
            confirmText = "Да",
            declineText = "Нет"
        ) {
        }
    }

    // The Box lets the error popup overlay the top of the column instead of taking its own space
    // in the layout.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // вертикальный лэйаут для экрана документов
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // если файлов меньше двух, то показываем подсказку
            if(fileList.value.size < 2){
                // The hint is shown for zero or one file and is given the count.
                HelperItem(fileList.value.size, PaddingValues(horizontal = 16.dp, vertical = 8.dp))
            }
            // широкоформатный режим
            if(!isPortrait) {
                // верхний лэйаут для ширины в широком режиме
                Row(
                    modifier = Modifier.weight(0.9f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // если размер файлов больше одного, то выводим лэйаут со списком файлов
                    if (fileList.value.size > 1) {
                        // контейнер для списка файлов
                        Column(
                            modifier = Modifier.weight(0.3f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // список файлов
                            DocList(
                                fileList.value,
                                {
                                    // Tapping an item makes it the view model's current file.
                                    applicationDataViewModel.setCurrentFile(it)
                                },
                                modifier = Modifier.fillMaxHeight().weight(0.9f)
                            )

                            // In wide mode with several files, the buttons sit under the list.
                            // isMultipleDocs keeps its default of true, which gives the plural
                            // label.
                            SignButtonsPanel(
                                onAccept = {
                                    applicationDataViewModel.resetSendDataError()
                                    onSignRequested()
                                },
                                onDecline = {
                                    showSignDeclineConfirmDialog = true
                                },
                                isSendingData.value
                            )
                        }
                        // The divider is drawn only when the list column exists, separating it
                        // from the viewer.
                        VerticalDivider()
                    }

                    // контейнер для просмотра файлов
                    PdfViewer(
                        Modifier
                            .fillMaxHeight()
                            .weight(0.7f).clipToBounds()
                    )
                }
            }
            // режим для узких экранов (портретный режим)
            else {
                // контейнер для списка файлов
                if (fileList.value.size > 1) {
                    // The list height is capped at half the window minus 80 dp. For example, an
                    // 800 dp window gives 320 dp, which leaves room for the viewer and the bottom
                    // buttons.
                    DocList(
                        fileList.value,
                        {
                            applicationDataViewModel.setCurrentFile(it)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(max = containerHeight / 2 - 80.dp)
                    )
                    // The divider separates the list from the viewer below it and appears only
                    // together with the list.
                    HorizontalDivider()
                }

                // контейнер для просмотра файлов
                PdfViewer(
                    Modifier.fillMaxWidth().weight(0.5f).clipToBounds()
                )
            }
            // нижняя панель кнопок в портретном режиме или при одном файле
            if(isPortrait || fileList.value.size <= 1)
                // The bottom panel is shown in portrait mode, or in wide mode with at most one
                // file. This way it is never duplicated with the panel in the list column.
                // isMultipleDocs is true only for more than one file.
                SignButtonsPanel(
                    onAccept = {
                        applicationDataViewModel.resetSendDataError()
                        onSignRequested()
                    },
                    onDecline = {
                        showSignDeclineConfirmDialog = true
                    },
                    isSendingData.value,
                    fileList.value.size > 1
                )
        }
        // The popup is always composed, and its visibility follows whether declineError is
        // non-null. The error value is embedded in the message text.
        PopupErrorNotification(
            "Не удалось отменить подписание документов: ${declineError.value}. Попробуйте повторить позднее.",
            declineError.value != null,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }

}
