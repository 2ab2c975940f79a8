/*
 * Converts a pixel offset held in Compose state into a horizontal IntOffset, rounded to whole
 * pixels; density is ignored.
 */
package com.lorsalin.tv

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

internal class AnnouncementOffset(private val offsetPx: State<Float>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(offsetPx.value.roundToInt(), 0)
}
