/*
 * Holds one back-arrow icon composable in a stored lambda, created once with the object, so every
 * caller gets the same instance.
 */
package com.lorsalin.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorsalin.tv.ui.theme.uzairText

object ComposableSingletonsDownloadsScreen {
    /**
     * Draws a 28 dp ArrowBack tinted with uzairText, with "Back" as its accessibility description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack,
            "Back",
            Modifier.size(28.dp),
            uzairText
        )
    }
}
