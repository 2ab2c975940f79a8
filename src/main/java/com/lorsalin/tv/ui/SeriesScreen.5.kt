package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText

// Focusable episode entry: thumbnail, play icon and a single-line title;
// the border thickens and turns red while the row has focus.
@Composable
private fun EpisodeRow(title: String, coverUrl: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Padding comes last so the background and border fill the whole row, while the thumbnail and
    // text sit inset 12 by 8 dp inside them.
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(uzairCard, RoundedCornerShape(12.dp))
        .border(
            if (focused) 2.dp else 1.dp,
            if (focused) uzairRed else uzairCardEdge,
            RoundedCornerShape(12.dp)
        )
        .clickable(onClick = onClick)
        .focusable()
        .onFocusChanged { focused = it.isFocused }
        .padding(horizontal = 12.dp, vertical = 8.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 112 by 63 dp is a 16:9 frame (7 × 16 by 7 × 9).
        PosterImage(
            coverUrl,
            title,
            modifier = Modifier
                .size(112.dp, 63.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        Spacer(Modifier.width(10.dp))
        // The icon is decorative, so accessibility services skip it; the title text next to it
        // carries the row's meaning.
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = uzairRed
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the title only the width left after the fixed-size thumbnail, icon and
        // spacers, so a long title is cut with an ellipsis on one line.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = uzairText,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}
