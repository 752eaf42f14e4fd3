/*
 * Defines the shape set that Theme.kt passes to MaterialTheme, rounding small and medium
 * components alike so cards and fields share one corner radius.
 */
package ru.jalnezo.simed.edoc.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Only small and medium are overridden, both with 12dp corners; other sizes keep Material
 * defaults.
 */
val shapes = run {
    val mediumShape = RoundedCornerShape(12.dp)
    val smallShape = RoundedCornerShape(12.dp)
    Shapes(small = smallShape, medium = mediumShape)
}
