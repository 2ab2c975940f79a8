/*
 * Draws the clapperboard drawable as an icon of the size given at construction, undescribed, with
 * Color.Unspecified tint so the drawable's own colours show.
 */
package com.lorsalin.tv

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

internal class ClapperboardIcon(private val iconSize: Dp) {
    @Composable operator fun invoke() = Icon(
        painter = painterResource(R.drawable.ic_clapperboard),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = Color.Unspecified
    )
}
