/*
 * Fills the bottom of the drawing area with a gold wave whose gradient runs from transparent at
 * the top to mostly opaque at the bottom edge.
 */
package com.lorsalin.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lorsalin.tv.ui.theme.uzairGold

object DeviceWaveCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) = with(canvas) {
        val w = size.width
        val h = size.height
        // Heights are fixed pixel offsets from the bottom, while x positions scale with width; at
        // width 1000 the first control point sits at x 250, 92 pixels above the bottom.
        val wave = Path().apply {
            moveTo(0f, h - 54f)
            cubicTo(w * 0.25f, h - 92f, w * 0.35f, h - 18f, w * 0.55f, h - 48f)
            cubicTo(w * 0.75f, h - 78f, w * 0.85f, h - 22f, w, h - 44f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }

        // The gradient starts at the highest control point, so the wave fades to fully transparent
        // toward its top.
        drawPath(
            path = wave,
            brush = Brush.verticalGradient(
                colors = listOf(uzairGold.copy(alpha = 0f), uzairGold.copy(alpha = 0.85f)),
                startY = h - 92f,
                endY = h,
            ),
        )
    }
}
