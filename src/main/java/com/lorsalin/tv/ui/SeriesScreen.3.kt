package com.lorsalin.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.ui.theme.UzairCardEdge
import com.lorsalin.tv.ui.theme.UzairGold
import com.lorsalin.tv.ui.theme.UzairRed
import com.lorsalin.tv.ui.theme.UzairText

// Draws one series tile with a poster, a favourite toggle and a title, and tracks focus for the border.
@Composable
private fun SeriesCard(
    series: SeriesItem,
    isFavourite: Boolean,
    onClick: () -> Unit,
    onToggleFavourite: () -> Unit
) {
    // Border turns red and thicker when focused.
    var focused by remember { mutableStateOf(false) }
    // Focus is not remembered across recreation and starts false, so the border starts at 1dp.
    val borderWidth = if (focused) 3.dp else 1.dp
    val borderColor = if (focused) UzairRed else UzairCardEdge

    Column(
        modifier = Modifier
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .focusable()
            .onFocusChanged { focused = it.isFocused }
    ) {
        // Width over height is 0.68, so a 200dp-wide card gets a poster about 294dp tall, and
        // every tile in a row keeps the same height.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.68f)) {
            // Only the top corners are rounded because the title sits below. The 12dp radius
            // matches the border so the poster does not poke past it.
            PosterImage(
                url = series.coverUrl,
                contentDescription = series.name,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            )

            // Favourite toggle in the top-right corner
            IconButton(
                onClick = onToggleFavourite,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.dp)
            ) {
                // The 24dp icon sits inside a 36dp button, so the press target is larger than the
                // star. The description stays "Favourite" in both states.
                Icon(
                    imageVector = if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "Favourite",
                    tint = if (isFavourite) UzairGold else UzairText,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
        // Long names are cut to two lines with an ellipsis so that card heights stay even.
        Text(
            text = series.name,
            color = UzairText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }
}
