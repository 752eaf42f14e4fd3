/*
 * Entry activity: it installs the splash screen, registers receivers on both view models, and
 * treats the app as launched for the first time when stored settings are not yet initialized. On
 * later launches it applies the saved color scheme and icon before any UI is built. It then hosts
 * a Compose navigation graph that starts on the settings screen for first launch, otherwise on the
 * main page.
 */
package ru.jalnezo.simed.edoc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel
import ru.jalnezo.simed.edoc.models.PromotionsViewModel
import ru.jalnezo.simed.edoc.settings.SettingsManager
import ru.jalnezo.simed.edoc.ui.theme.SiMedEdocTheme

class MainActivity : ComponentActivity() {
    private val applicationDataModel: ApplicationDataViewModel by viewModels()
    private val promotionsModel: PromotionsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()

        // Регистрируем широковещательные приемники
        applicationDataModel.registerReceivers()
        promotionsModel.registerReceivers()

        val isFirstLaunch = !SettingsManager.isInitialized(application)

        if (!isFirstLaunch) {
            // Инициализация цветов приложения, по цвету из настроек
            val colorScheme = SettingsManager.getColorScheme(application)
            val appIcon = SettingsManager.getAppIcon(application)
            // Runs only when settings exist; on first launch the stored values are not read.
            applicationDataModel.initAppColors(colorScheme, appIcon)
        }

        setContent {
            val navController = rememberNavController()
            SiMedEdocTheme {
                NavHost(
                    navController = navController,
                    startDestination = when {
                        // The start destination is fixed once per onCreate, from the settings
                        // check above.
                        isFirstLaunch -> InitRoute
                        else -> MainPageRoute
                    }
                ) {
                    composable<MainPageRoute> {
                        // Запускаем фоновые проверки при первом заходе на данный экран
                        LaunchedEffect(Unit) {
                            // Keyed on Unit, so recompositions do not restart polling; it starts
                            // again only if the destination re-enters composition.
                            applicationDataModel.startPolling()
                        }
                        // Добавляем флаг, запрещающий экрану гаснуть
                        val view = LocalView.current
                        // The screen stays awake only while the main page is composed; onDispose
                        // clears the flag when leaving it.
                        DisposableEffect(Unit) {
                            view.keepScreenOn = true
                            onDispose {
                                view.keepScreenOn = false
                            }
                        }

                        MainPage()
                    }
                    composable<InitRoute> {
                        SettingsScreen(
                            onSettingsSaved = {
                                navController.navigate(MainPageRoute) {
                                    // Removes the start destination, inclusively, so the stack
                                    // goes from [InitRoute] to [MainPageRoute] and Back does not
                                    // return to settings.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        inclusive = true
                                    }
                                    // Repeated save callbacks reuse the top MainPageRoute instead
                                    // of stacking copies.
                                    launchSingleTop = true
                                }
                            },
                            onNavigateBack = {navController.popBackStack()}
                        )
                    }
                }
            }
        }
    }
}
