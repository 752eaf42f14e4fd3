/*
 * Shows a full-screen carousel of promotion images while the app waits for documents to sign. On
 * entry it clears the shared application data model and switches its polling to signing documents.
 * It then loads images for the current orientation from an activity-scoped PromotionsViewModel.
 * The view model's loading flag, list and error drive the layout: a spinner or waiting text while
 * the list is empty, otherwise a pager that a looping effect advances. Two popups report image
 * errors at the bottom and document errors at the top.
 */
package ru.jalnezo.simed.edoc

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import ru.jalnezo.simed.edoc.constants.AdsOrientation
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.models.PollMode
import ru.jalnezo.simed.edoc.models.PromotionsViewModel
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.ui.components.PopupErrorNotification

/**
 * Экран рекламных картинок с автоматической прокруткой, на котором приложение ждёт документы.
 */
@Composable
fun PromotionsScreen(appDataState: ApplicationDataViewModel, appDataError: State<String?>) {
    // The cast throws if the host is not a ComponentActivity; the activity serves as view model
    // owner and settings context.
    val activity = LocalActivity.current as ComponentActivity

    // Each entry to this screen forgets the last pack and polls for the next one.
    LaunchedEffect(Unit) {
        appDataState.reset()
        appDataState.setMode(PollMode.SignDocuments)
    }

    // Scoped to the activity, so loaded images outlive leaving and re-entering this screen.
    val model = viewModel<PromotionsViewModel>(viewModelStoreOwner = activity)
    // Read once per composition entry; a stored 5 becomes a five-second pause.
    val scrollInterval = remember {
        SettingsManager.getAdsScrollInterval(activity).toDuration(DurationUnit.SECONDS)
    }
    val isLoading by model.isLoading.collectAsState()
    val list by model.list.collectAsState()
    val error by model.error.collectAsState()
    // The page count lambda reads the current list, so the pager follows list changes.
    val pagerState = rememberPagerState { list.size }

    val orientation = AdsOrientation.fromAndroidOrientation(LocalConfiguration.current.orientation)

    // Rotation changes the key, so images reload for the new orientation.
    LaunchedEffect(orientation) {
        model.updatePromotions(orientation)
    }

    // A new list cancels the previous loop; with zero or one image nothing scrolls. With three
    // pages the index runs 0, 1, 2, 0, wrapping via the modulo.
    LaunchedEffect(list) {
        if (list.size > 1) {
            delay(scrollInterval)
            while (true) {
                val nextPage = (pagerState.currentPage + 1) % pagerState.pageCount
                pagerState.animateScrollToPage(nextPage)
                delay(scrollInterval)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (list.isEmpty()) {
            if (isLoading)
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    strokeWidth = 3.dp,
                    trackColor = Color.Transparent
                )
            else
                Text("Ожидание документов для подписания")
        } else {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                Image(
                    bitmap = list[page],
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
        PopupErrorNotification(
            "Не удалось загрузить изображения. Ошибка: $error",
            visible = error != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            false
        )
        PopupErrorNotification(
            "Не удалось получить документы. Ошибка: ${appDataError.value}",
            visible = appDataError.value != null,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
