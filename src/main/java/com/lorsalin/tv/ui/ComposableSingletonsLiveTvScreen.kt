/*
 * Holds two icon composables, back and reload, as lambdas that are built when the object
 * initialises, so callers pass the same instances every time.
 */
package com.lorsalin.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorsalin.tv.ui.theme.uzairText

object ComposableSingletonsLiveTvScreen {
    /**
     * Draws a 28 dp ArrowBack tinted with uzairText and described as "Back".
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack,
            "Back",
            Modifier.size(28.dp),
            uzairText
        )
    }

    /**
     * Draws a Refresh glyph at 26 dp, 2 dp smaller than the back icon, with the same tint and
     * described as "Reload".
     */
    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            "Reload",
            Modifier.size(26.dp),
            uzairText
        )
    }
}
