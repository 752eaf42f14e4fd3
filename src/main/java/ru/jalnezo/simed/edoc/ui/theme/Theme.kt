/*
 * Wraps app content in a MaterialTheme whose colours come from the activity-wide
 * ApplicationDataViewModel, so a scheme loaded at run time restyles the whole UI. Typography and
 * shapes are fixed values from the sibling theme files.
 */
package ru.jalnezo.simed.edoc.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simed.edoc.models.ApplicationDataViewModel

@Composable
fun SiMedEdocTheme(
    content: @Composable () -> Unit,
) {
    // The cast throws if the theme is hosted outside a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    // Scoped to the activity, so every composable using this theme shares one ViewModel and one
    // colour scheme.
    val appViewModel: ApplicationDataViewModel = viewModel(
        viewModelStoreOwner = activity, extras = if (activity is HasDefaultViewModelProviderFactory) {
            // Activities that provide default creation extras hand them to the model factory; any
            // other activity gives the factory empty extras.
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )

    // Each new scheme emitted recomposes the whole themed tree.
    val colorScheme by appViewModel.colorScheme.collectAsState()

    // typography and shapes are top-level values, so only the colour scheme can change between
    // recompositions.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        shapes = shapes,
        content = content,
    )
}
