/*
 * Runs the app's single-activity screen: a scaffold whose top bar sits between two dividers, over
 * a navigation host with four routes, where PromotionsRoute is the start. MainPage collects flows
 * from the activity-scoped view model and turns them into navigation. Readiness switches polling
 * to SignCancel and opens the documents screen. A sign success or cancellation shows a dialog that
 * closes itself after a resource-defined number of seconds and returns to PromotionsRoute. The top
 * bar helpers read the current back stack entry to choose between a back arrow and the header
 * menu, and opening settings sets polling to Idle.
 */
package ru.jalnezo.simed.edoc

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.header.HeaderMenu
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.models.PollMode
import ru.jalnezo.simed.edoc.ui.components.InformationDialog

@Composable
fun MainPage() {
    val activity = LocalActivity.current as ComponentActivity
    // Passing the activity as the owner scopes the view model to the activity rather than to a
    // navigation entry, so the same instance survives every route change inside this host.
    val appData = viewModel<ApplicationDataViewModel>(activity)
    val loadStateMessage = appData.loadError.collectAsState()
    val isCancelled = appData.isCancelled.collectAsState()
    val isReady = appData.isReady.collectAsState()
    val isSignSuccess = appData.isSignSuccess.collectAsState()
    val appIcon = appData.appIcon.collectAsState()
    val navController = rememberNavController()
    val backStackEntryState = navController.currentBackStackEntryAsState()
    // Integer resources are read as seconds and turned into Durations; a value of 3 makes the
    // dialog close itself 3 seconds after it appears.
    val signSuccessDialogTimeout = integerResource(R.integer.sign_success_dialog_timeout_secs).toDuration(DurationUnit.SECONDS)
    val signCancelDialogTimeout = integerResource(R.integer.sign_cancelled_dialog_timeout_secs).toDuration(DurationUnit.SECONDS)
    // The dialog flags are local remembered state, not view model state, so they are not restored
    // if the activity is recreated.
    var showSignSuccessDialog by remember {
        mutableStateOf(false)
    }
    var showSignCancelDialog by remember {
        mutableStateOf(false)
    }

    // The effect restarts only when the readiness value changes. Polling mode is set before
    // navigating, and a change back to false does nothing.
    LaunchedEffect(isReady.value) {
        if (isReady.value) {
            appData.setMode(PollMode.SignCancel)
            navController.navigate(route = DocumentsRoute)
        }
    }
    // The flag is only ever set true here. If the flow stays true after the dialog closes, the
    // effect does not rerun, so the dialog reopens only after the value goes false and then true
    // again.
    LaunchedEffect(isSignSuccess.value) {
        if (isSignSuccess.value) {
            showSignSuccessDialog = true
        }
    }
    LaunchedEffect(isCancelled.value) {
        if (isCancelled.value) {
            showSignCancelDialog = true
        }
    }
    // When the dismiss handler sets the flag to false, the key changes and the pending delay is
    // cancelled, so the back stack is not popped a second time.
    LaunchedEffect(showSignCancelDialog) {
        if (showSignCancelDialog) {
            delay(signCancelDialogTimeout)
            showSignCancelDialog = false
            // Popping to PromotionsRoute without including it removes any documents, sign or
            // settings entries above it; if PromotionsRoute is already on top, nothing is removed.
            navController.popBackStack(route = PromotionsRoute, inclusive = false)
        }
    }
    LaunchedEffect(showSignSuccessDialog) {
        if (showSignSuccessDialog) {
            delay(signSuccessDialogTimeout)
            showSignSuccessDialog = false
            navController.popBackStack(route = PromotionsRoute, inclusive = false)
        }
    }
    // Dismissing does the same as the timeout, so closing early only returns to the waiting screen
    // sooner. Only this dialog passes an explicit confirm label.
    if (showSignSuccessDialog) {
        val title: String = stringResource(R.string.app_bar_name)
        InformationDialog(
            onDismiss = {
                showSignSuccessDialog = false
                navController.popBackStack(route = PromotionsRoute, inclusive = false)
            },
            confirmText = "Закрыть",
            title = title,
            content = { SignSuccessDialogContent() }
        )
    }
    if (showSignCancelDialog) {
        val title: String = stringResource(R.string.app_bar_name)
        InformationDialog(
            onDismiss = {
                showSignCancelDialog = false
                navController.popBackStack(route = PromotionsRoute, inclusive = false)
            },
            title = title,
            content = { SignCancelledDialogContent() }
        )
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                HorizontalDivider()
                // The title, navigation icon and actions all take the same back stack state, so
                // they recompose together when the destination changes.
                TopAppBar(
                    title = { MainPageTitle(appIcon = appIcon) },
                    navigationIcon = {
                        MainPageNavigationIcon(
                            navController = navController,
                            backStackEntryState = backStackEntryState
                        )
                    },
                    actions = {
                        MainPageActions(
                            appDataState = appData,
                            navController = navController,
                            backStackEntryState = backStackEntryState
                        )
                    },
                    expandedHeight = 52.dp,
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                )
                HorizontalDivider()
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = PromotionsRoute,
            modifier = Modifier.padding(innerPadding)
        ) {
            // The start destination uses the default transitions and receives the load error state
            // for display.
            composable<PromotionsRoute> {
                PromotionsScreen(appDataState = appData, appDataError = loadStateMessage)
            }
            // The slide lambdas get the full width: on a 1080 px wide screen the entering page
            // starts 1080 px to the right, and on pop it exits 540 px right while fading.
            composable<DocumentsRoute>(
                enterTransition = { slideInHorizontally { i -> i } + fadeIn() },
                popExitTransition = { slideOutHorizontally { i -> i / 2 } + fadeOut() }
            ) {
                // Going back from documents returns straight to PromotionsRoute. Asking to sign
                // pushes SignRoute on top of documents.
                DocumentsScreen(
                    onNavigateBack = { navController.popBackStack(route = PromotionsRoute, inclusive = false) },
                    onSignRequested = { navController.navigate(SignRoute) }
                )
            }
            // Entering slides up from the bottom edge. The covered screen slides out by the
            // default offset, and popping reverses both motions.
            composable<SignRoute>(
                enterTransition = { slideInVertically { i -> i } },
                exitTransition = { slideOutVertically() },
                popEnterTransition = { slideInVertically() },
                popExitTransition = { slideOutVertically { i -> i } }
            ) {
                // Back pops one entry and returns to documents, while success pops everything down
                // to PromotionsRoute.
                SignScreen(
                    onNavigateBack = { navController.popBackStack() },
                    onSignSuccess = { navController.popBackStack(route = PromotionsRoute, inclusive = false) }
                )
            }
            composable<SettingsRoute>(
                enterTransition = { slideInHorizontally { i -> i } + fadeIn() },
                exitTransition = { slideOutHorizontally { i -> i / 2 } + fadeOut() },
                popEnterTransition = { slideInHorizontally { i -> i } + fadeIn() },
                popExitTransition = { slideOutHorizontally { i -> i / 2 } + fadeOut() }
            ) {
                // Saving goes to PromotionsRoute even if other entries sit between, while back
                // pops just the settings entry.
                SettingsScreen(
                    onSettingsSaved = { navController.popBackStack(route = PromotionsRoute, inclusive = false) },
                    onNavigateBack = { navController.popBackStack() }
                )
            }
        }
    }
}

@Composable
fun MainPageTitle(appIcon: State<ImageBitmap>) {
    // The icon bitmap comes from view model state, so it redraws when the view model publishes a
    // new bitmap.
    Image(
        bitmap = appIcon.value,
        contentDescription = stringResource(R.string.app_bar_name),
        modifier = Modifier.height(36.dp)
    )
}

/**
 * The settings and the sign screen have a way back; it goes through the same handlers as the Back
 * key, so unsaved settings are asked about.
 */
@Composable
fun MainPageNavigationIcon(navController: NavHostController, backStackEntryState: State<NavBackStackEntry?>) {
    // No arrow is shown while the back stack has no current entry.
    val destination = backStackEntryState.value?.destination ?: return
    if (!destination.hasRoute<SettingsRoute>() && !destination.hasRoute<SignRoute>()) return
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Without a dispatcher owner in the composition, the click pops the navigation stack directly
    // and skips any registered back handlers.
    IconButton(onClick = { dispatcher?.onBackPressed() ?: navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}

/**
 * The menu shows on the waiting screen only; opening the settings stops polling for documents until
 * the waiting screen shows again.
 */
@Composable
fun MainPageActions(
    appDataState: ApplicationDataViewModel,
    navController: NavHostController,
    backStackEntryState: State<NavBackStackEntry?>
) {
    // Comparing with true also hides the menu when there is no current entry, because the null
    // chain yields null.
    if (backStackEntryState.value?.destination?.hasRoute<PromotionsRoute>() != true) return
    // Polling is set to Idle before navigating. MainPage sets it back to SignCancel only when
    // readiness changes to true.
    HeaderMenu(onNavigateToSettings = {
        appDataState.setMode(PollMode.Idle)
        navController.navigate(SettingsRoute)
    })
}

/**
 * Only the body text of the success dialog; MainPage supplies its title, close label and dismiss
 * handling.
 */
@Composable
fun SignSuccessDialogContent() {
    Text("Документы успешно подписаны", style = MaterialTheme.typography.bodyLarge)
}

/**
 * Body of the cancellation dialog, which MainPage shows without an explicit confirm label.
 */
@Composable
fun SignCancelledDialogContent() {
    Text("Подписание документов отменено", style = MaterialTheme.typography.bodyLarge)
}
