/*
 * Builds the app's Material colour schemes, either from bundled colour resources or from a JSON
 * description that is parsed into AppColorScheme and converted. A failed parse yields null, so
 * callers can fall back to the resource-based default. One role carries a custom meaning:
 * secondary text is read from tertiaryContainer.
 */
package ru.jalnezo.simed.edoc.ui.theme

import android.content.Context
import androidx.annotation.ColorRes
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.content.res.ResourcesCompat
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.entities.AppColorScheme
import ru.jalnezo.simed.edoc.utils.JsonUtils

/**
 * Resolves against the context's theme, so theme-dependent colour resources pick up the current
 * theme's values.
 */
private fun Context.getColorRes(@ColorRes id: Int): Color {
    return Color(ResourcesCompat.getColor(this.resources, id, this.theme))
}

// The secondary text colour is carried in the tertiaryContainer role
fun ColorScheme.secondaryText(): Color {
    return this.tertiaryContainer
}

/**
 * Returns null both when parsing yields null and when any exception is thrown, so bad JSON never
 * reaches the theme.
 */
fun colorSchemeFromJson(data: String): ColorScheme? {
    return try {
        val colors = JsonUtils.fromJson<AppColorScheme>(data, AppColorScheme::class.java)
        // Errors thrown during conversion are caught by the same handler as parse errors.
        colors?.toColorScheme()
    } catch (_: Exception) {
        null
    }
}

/**
 * secondaryText() reads tertiaryContainer, so R.color.tertiary is also the secondary text colour.
 * Roles not listed keep lightColorScheme defaults.
 */
fun getDefaultColorScheme(context: Context): ColorScheme {
    // Each call builds a new scheme from resources, and the text colour fills both onTertiary and
    // outline.
    return lightColorScheme(
        primary = context.getColorRes(R.color.primary),
        onPrimary = context.getColorRes(R.color.on_primary),
        secondary = context.getColorRes(R.color.secondary),
        onTertiary = context.getColorRes(R.color.text),
        tertiaryContainer = context.getColorRes(R.color.tertiary),
        onTertiaryContainer = context.getColorRes(R.color.on_tertiary),
        background = context.getColorRes(R.color.background),
        surface = context.getColorRes(R.color.surface),
        surfaceVariant = Color.White,
        outline = context.getColorRes(R.color.text),
        outlineVariant = context.getColorRes(R.color.primary),
        inverseSurface = context.getColorRes(R.color.disabled),
        inverseOnSurface = context.getColorRes(R.color.on_disabled),
        error = context.getColorRes(R.color.on_error),
        onError = context.getColorRes(R.color.on_error),
        errorContainer = context.getColorRes(R.color.error),
        surfaceContainer = context.getColorRes(R.color.surface),
    )
}
