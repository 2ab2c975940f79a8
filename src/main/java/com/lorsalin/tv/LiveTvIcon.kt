/*
 * Draws the filled LiveTv material icon at the size chosen at construction, tinted uzairGold, with
 * a null content description so it is treated as decorative.
 */
package com.lorsalin.tv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.lorsalin.tv.ui.theme.uzairGold

internal class LiveTvIcon(private val iconSize: Dp) { @Composable operator fun invoke() = Icon(Icons.Filled.LiveTv, contentDescription = null, modifier = Modifier.size(iconSize), tint = uzairGold) }
