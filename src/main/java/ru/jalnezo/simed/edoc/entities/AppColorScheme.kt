/*
 * Holds theme colours as hex strings plus a few extra fields and turns them into a Material 3
 * light colour scheme. The conversion runs every used string through fromString, which matches it
 * against the shared rxColor pattern and builds a Color from its hex pairs. The text colour is
 * used twice, for onTertiary and for outline.
 */
package ru.jalnezo.simed.edoc.entities

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import ru.jalnezo.simed.edoc.utils.JsonUtils

/**
 * Цветовая гамма приложения
 */
data class AppColorScheme(
    val primary: String,
    val secondary: String,
    val tetriary: String,
    val background: String,
    val onPrimary: String,
    val onSecondary: String,
    val onTetriary: String,
    val error: String,
    val onError: String,
    val warning: String,
    val onWarning: String,
    val border: String,
    val disabled: String,
    val onDisabled: String,
    val appBar: String,
    val dialog: String,
    val message: String,
    val text: String,
    val iconBase64: String,

    val isSuccess: Boolean,
    val errorMessage: String?
) {
    fun toColorScheme(): ColorScheme {
        // Colour slots not passed here keep the defaults of lightColorScheme; the first string
        // that does not match makes the whole conversion throw.
        return lightColorScheme(
            primary = fromString(primary),
            onPrimary = fromString(onPrimary),
            secondary = fromString(secondary),
            onSecondary = fromString(onSecondary),
            onTertiary = fromString(text),
            tertiaryContainer = fromString(tetriary),
            onTertiaryContainer = fromString(onTetriary),
            background = fromString(background),
            surface = fromString(message),
            surfaceVariant = fromString(appBar),
            inverseSurface = fromString(disabled),
            inverseOnSurface = fromString(onDisabled),
            onError = fromString(onError),
            errorContainer = fromString(error),
            outline = fromString(text),
            outlineVariant = fromString(border),
            surfaceContainer = fromString(dialog)
        )
    }

    fun toJson(): String {
        return JsonUtils.toJson(this)
    }

    /**
     * Конвертирует строку символов в [Color]
     *
     * Поддерживаем 2 формата RGB или RGBA в Hex форме записи цвета.
     * Регистр значений не учитывается
     *
     * ^(0x|#)([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})?$
     * #<red><green><blue>[<alpha>]
     */
    private fun fromString(c: String): Color {
        // Example: "#1A2B3C" gives red 26, green 43, blue 60; "0x1A2B3C80" gives the same plus
        // alpha 128, since alpha is the trailing pair, not the leading one.
        val result = rxColor.matchEntire(c) ?: throw Exception("Invalid color format")

        // The optional fifth group is checked first because it is absent when only six hex digits
        // are given; opaque 0xFF is then used.
        val alpha = if (result.groups[5] != null) result.groupValues[5].toInt(16) else 0xFF
        val red = result.groupValues[2].toInt(16)
        val green = result.groupValues[3].toInt(16)
        val blue = result.groupValues[4].toInt(16)
        return Color(red, green, blue, alpha)
    }

    /**
     * Compiled once and shared by every instance, so parsing many colours does not rebuild the
     * regex.
     */
    private companion object {
        /**
         * Валидный паттерн для цвета:
         *
         * RGB or RGBA
         *
         * Hex
         *
         * lowercase, uppercase are ignored
         */
        private val rxColor =
            "^(0x|#)([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})?$".toRegex(RegexOption.IGNORE_CASE)
    }
}
