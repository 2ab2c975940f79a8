/*
 * Shows the user's saved favourites and sends each click to a handler chosen by the item's type.
 * FavouritesScreen collects the store's favourites as Compose state, then draws a header with a
 * count and either an empty-state message or a lazy list of FavouriteRow entries. Live items are
 * matched to a stream among the live channels the ContentViewModel has already loaded, movies play
 * straight from their stored url, and every other type is opened as a series. FavouriteRow keeps
 * only its own focus flag, which it uses to thicken and recolour its border.
 */
package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.data.FavoriteItem
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

@Composable
fun FavouritesScreen(
    favoritesStore: FavoritesStore,
    contentViewModel: ContentViewModel,
    onBack: () -> Unit,
    onPlay: (url: String, title: String) -> Unit,
    onPlayLive: (url: String, title: String) -> Unit,
    onOpenSeriesId: (seriesId: String) -> Unit,
) {
    // Until the store emits its first list, the initial empty list applies, so the screen briefly
    // shows the empty state and "0 saved" even if favourites exist.
    val favourites by favoritesStore.favourites.collectAsState(initial = emptyList())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E)))
            )
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = uzairText)
            }
            Text(
                "Favourites",
                color = uzairText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes up all leftover width, which pushes the saved count to the
            // right edge of the header.
            Spacer(Modifier.weight(1f))
            Text(
                "${favourites.size} saved",
                color = uzairTextSecondary,
                fontSize = 15.sp,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Recomposes whenever the collected list changes, so removing the last favourite switches
        // straight to this empty message.
        if (favourites.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = null,
                        tint = uzairGold,
                        modifier = Modifier.size(48.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("No favourites yet.", color = uzairText, fontSize = 17.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Tap the star on any channel, movie or series to save it here.",
                        color = uzairTextSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each item's key must be unique within the list, because LazyColumn throws on
                // duplicate keys; keying by item also keeps a row's remembered focus state with
                // its item when the list reorders.
                items(
                    favourites,
                    key = { it.key },
                ) { fav ->
                    FavouriteRow(
                        fav = fav,
                        onClick = {
                            when (fav.type) {
                                "live" -> {
                                    // Live favourites are matched against the live channels already
                                    // loaded in the view model. If there is no content or no channel
                                    // has this key, the click does nothing.
                                    val stream = contentViewModel.state.value.content?.liveChannels
                                        ?.firstOrNull { it.favKey == fav.key }
                                    // Any later click runs this lookup again against the current
                                    // view-model state, so it can succeed once content has loaded.
                                    if (stream != null) {
                                        onPlayLive(stream.streamUrl, stream.name)
                                    }
                                }

                                "vod" -> {
                                    // Movie favourites carry their own playable url, so the view
                                    // model is not consulted here.
                                    onPlay(fav.url, fav.name)
                                }

                                else -> {
                                    // Every type other than "live" and "vod", including
                                    // unrecognised ones, lands here; a key of "series:123" opens
                                    // series "123", while a key without that prefix is passed
                                    // through unchanged.
                                    onOpenSeriesId(fav.key.removePrefix("series:"))
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun FavouriteRow(fav: FavoriteItem, onClick: () -> Unit) {
    // Remembered per row, and the LazyColumn keys keep it tied to the same favourite when the list
    // changes.
    var focused by remember { mutableStateOf(false) }

    // Any type other than "live" or "vod" gets the series icon, the same fallback the click
    // routing uses.
    val icon = when (fav.type) {
        "live" -> Icons.Filled.LiveTv
        "vod" -> Icons.Filled.Movie
        else -> Icons.Filled.Theaters
    }
    // Uses the same three-way split as the icon, so the label and icon always agree for a given
    // type.
    val label = when (fav.type) {
        "live" -> "Live TV"
        "vod" -> "Movie"
        else -> "Series"
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(uzairCard, RoundedCornerShape(12.dp))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) uzairRed else uzairCardEdge,
                shape = RoundedCornerShape(12.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .focusable()
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Icon(icon, contentDescription = null, tint = uzairRed, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        // With a weight of 1f and a one-line ellipsis, a long name shrinks to fit, so the type
        // label on the right stays visible.
        Text(
            fav.name,
            color = uzairText,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            label,
            color = uzairTextSecondary,
            fontSize = 13.sp,
        )
    }
}
