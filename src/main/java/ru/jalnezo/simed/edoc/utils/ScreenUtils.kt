/*
 * Layout helpers: a width check used to choose a side-by-side layout, and a composable that
 * measures one piece of UI without showing it in order to size another.
 */
package ru.jalnezo.simed.edoc.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize

/**
 * A screen at least 840 dp wide (Material's expanded width) has room for content side by side.
 */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 840

/**
 * Measures [measured] without showing it and hands its size to [content], which is shown instead.
 */
@Composable
fun MeasureViewSize(measured: @Composable () -> Unit, content: @Composable (DpSize) -> Unit) {
    SubcomposeLayout { constraints ->
        // Hidden from semantics too, as it is never placed.
        val panel = subcompose("measured") { Box(Modifier.clearAndSetSemantics {}) { measured() } }
            .single().measure(Constraints())
        // The panel was measured with unbounded Constraints(), so this is its natural size
        // converted from pixels to dp, whatever room the layout offers.
        val size = DpSize(panel.width.toDp(), panel.height.toDp())
        val placeables = subcompose("content") { content(size) }.map { it.measure(constraints) }
        // The layout is as large as its widest and tallest content children, and every child is
        // placed at the top-left corner; with no children it is 0 x 0.
        layout(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}
