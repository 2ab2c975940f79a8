/*
 * Shows the live TV section as a header plus three side-by-side panes: categories, the channels of
 * the chosen category, and a preview of the chosen channel. LiveTvScreen reads the view model
 * state, the stored favourites, the app preferences and the content mode. It then narrows the
 * channel list through the hidden-list and family filters, rebuilds the categories with
 * per-category counts, and narrows the channels again to the active category. The caller owns the
 * selected category and channel and receives every change through callbacks. CategoryRow and
 * ChannelRow draw single focusable rows whose border follows focus and selection.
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
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.AppPreferencesState
import com.lorsalin.tv.data.FavoriteItem
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.data.adultCategoryIds
import com.lorsalin.tv.data.isAdultItem
import com.lorsalin.tv.data.isAdultName
import com.lorsalin.tv.data.isFamilyMode
import com.lorsalin.tv.ui.theme.uzairBlack
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary
import kotlinx.coroutines.launch

/**
 * Live TV screen with a categories column, a channels column and a preview
 * of the selected channel.
 */
@Composable
fun LiveTvScreen(
    contentViewModel: ContentViewModel,
    favoritesStore: FavoritesStore,
    playerManager: SharedPlayerManager,
    vlcManager: VlcPlayerManager,
    mpvManager: MpvPlayerManager,
    sysManager: SysPlayerManager,
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit,
    selectedChannel: LiveChannel?,
    onChannelSelected: (LiveChannel) -> Unit,
    onBack: () -> Unit,
    onPlayFullscreen: (streamUrl: String, title: String) -> Unit
) {
    val uiState by contentViewModel.state.collectAsState()
    // Until the favourites flow emits, the list is empty, so every star is drawn unfilled on the
    // first frame.
    val favourites by favoritesStore.favourites.collectAsState(initial = emptyList())
    // Favourite state is checked by testing the channel's favKey against this key set. The set is
    // rebuilt only when the favourites list changes.
    val favKeySet = remember(favourites) { favourites.map { it.key }.toSet() }
    val scope = rememberCoroutineScope()
    val content = uiState.content
    val ctx = LocalContext.current
    // The default AppPreferencesState is used until stored preferences arrive, so the hidden-id
    // filters below apply the defaults at first and recompute once the real settings emit.
    val settings by AppPreferences.flow(ctx).collectAsState(initial = AppPreferencesState())
    val mode by contentViewModel.contentMode.collectAsState()
    // Family mode is derived from the view model's content mode, and it drives every adult filter
    // that follows.
    val familyMode = isFamilyMode(mode)

    // Family mode: derive the adult category ids from the raw categories, exclude
    // adult-matched channels (by name OR category) up-front, and drop adult
    // categories so they never show. If an adult category is selected, fall back
    // to "All Channels" so nothing leaks through.
    val adultCatIds = remember(content?.liveCategories, familyMode) {
        // The set is only computed in family mode, so outside it no category id counts as adult
        // and the channel filter never excludes by category id.
        if (familyMode) adultCategoryIds(content?.liveCategories.orEmpty()) else emptySet()
    }
    // An adult category chosen earlier is treated as no choice, which means All Channels. For
    // example, in family mode with selectedCategoryId "12" and "12" in adultCatIds,
    // activeCategoryId becomes null.
    val activeCategoryId =
        if (familyMode && selectedCategoryId != null && selectedCategoryId in adultCatIds) null else selectedCategoryId

    // Apply the hidden-list and family filters once so every downstream list (and
    // the auto-select below) agrees on what is visible.
    val allChannels = content?.liveChannels ?: emptyList()
    // A channel stays visible when its id is not in hiddenChannelIds and, in family mode,
    // isAdultItem rejects it by none of name, category name or category id. The remember keys make
    // this recompute whenever the source list, hidden ids, mode or adult set changes.
    val channels = remember(allChannels, settings.hiddenChannelIds, familyMode, adultCatIds) {
        allChannels.filter { ch ->
            ch.id !in settings.hiddenChannelIds && (!familyMode ||
                !isAdultItem(ch.name, ch.categoryName, ch.categoryId, adultCatIds))
        }
    }
    // Categories are hidden when their id is in hiddenCategoryIds or, in family mode, when
    // isAdultName matches the category name. Each kept category is copied with a fresh count, and
    // keying on channels keeps the counts in step with the filters above.
    val categories = remember(content?.liveCategories, settings.hiddenCategoryIds, channels, familyMode) {
        // Counts come from the filtered channels, not the raw list. For example, channels in
        // categories 1, 1 and 2 give {1: 2, 2: 1}, and a category with no visible channels gets 0
        // through the ?: 0 fallback.
        val channelCountByCategory = channels.groupingBy { it.categoryId }.eachCount()
        content?.liveCategories
            .orEmpty()
            .filter { it.id !in settings.hiddenCategoryIds && (!familyMode || !isAdultName(it.name)) }
            .map { it.copy(count = channelCountByCategory[it.id] ?: 0) }
    }
    // A null active category means no category filter, so the full filtered list is shown.
    val filteredChannels = remember(channels, activeCategoryId) {
        if (activeCategoryId == null) channels
        else channels.filter { it.categoryId == activeCategoryId }
    }

    // When channels arrive and nothing is selected, select the channel that is
    // currently playing, or the first one.
    LaunchedEffect(content) {
        // This effect runs when content changes. It does nothing if the caller already holds a
        // selection or no channel is visible.
        if (selectedChannel == null && channels.isNotEmpty()) {
            val lastUrl = playerManager.currentUrl
            // The preview resumes on the channel whose streamUrl equals the player's current URL.
            // If none matches, for example because nothing has played yet or that channel is now
            // filtered out, the first visible channel is chosen.
            val restored = channels.firstOrNull { it.streamUrl == lastUrl }
            onChannelSelected(restored ?: channels.first())
        }
    }

    // The background is a three-stop vertical gradient behind the header and all three panes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0A1230),
                        Color(0xFF0D0D1E),
                        Color(0xFF1B0B2E)
                    )
                )
            )
            .padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = uzairText)
            }
            Text(
                "Live TV",
                color = uzairText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer takes the free width, which pushes the channel count and the
            // reload button to the right edge.
            Spacer(Modifier.weight(1f))
            // The count shows the channels left after the hidden and family filters, not the raw
            // total.
            Text(
                "${channels.size} channels",
                color = uzairTextSecondary,
                fontSize = 15.sp
            )
            Spacer(Modifier.width(12.dp))
            // Asks the view model to load again, passing true. The spinner or error shown below
            // then follows uiState.
            IconButton(onClick = { contentViewModel.load(true) }) {
                Icon(Icons.Filled.Refresh, contentDescription = "Reload", tint = uzairText)
            }
        }

        Spacer(Modifier.height(10.dp))

        // Body — categories, channels and preview side by side.
        when {
            // Loading takes priority, so the spinner replaces both the error and the lists while a
            // load is running.
            uiState.loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = uzairRed)
                        Spacer(Modifier.height(12.dp))
                        Text("Loading channels…", color = uzairTextSecondary, fontSize = 16.sp)
                    }
                }
            }
            // The error only replaces the lists when no channel is visible. If channels are still
            // present, the lists stay on screen despite the error. Because channels is the
            // filtered list, an error also shows when every channel has been filtered out.
            uiState.error != null && channels.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(uiState.error ?: "", color = uzairText, fontSize = 17.sp)
                        Spacer(Modifier.height(12.dp))
                        Text("Tap Reload to try again.", color = uzairTextSecondary, fontSize = 15.sp)
                    }
                }
            }
            else -> {
                // The three pane weights 0.85, 1.15 and 1.5 add up to 3.5. This gives the
                // categories about 24%, the channels about 33% and the preview about 43% of the
                // width left after the two 14 dp gaps.
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Left column: categories menu.
                    Column(
                        modifier = Modifier.weight(0.85f)
                    ) {
                        Text("Categories", color = uzairTextSecondary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        LazyColumn(
                            modifier = Modifier.fillMaxHeight(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The fixed first entry stands for no category filter. It passes null
                            // to the caller and shows the count of all visible channels.
                            item {
                                CategoryRow(
                                    name = "⭐ All Channels",
                                    count = channels.size,
                                    selected = activeCategoryId == null,
                                    onClick = { onCategorySelected(null) }
                                )
                            }
                            // Each tap passes the category id up to the caller. The highlight
                            // compares each row with the caller's selectedCategoryId.
                            items(categories) { cat ->
                                CategoryRow(
                                    name = cat.name,
                                    count = cat.count,
                                    selected = cat.id == selectedCategoryId,
                                    onClick = { onCategorySelected(cat.id) }
                                )
                            }
                        }
                    }

                    Column(
                        modifier = Modifier.weight(1.15f)
                    ) {
                        // The pane title is the active category's name. It falls back to
                        // "Channels" when that id is not among the visible categories, such as one
                        // hidden after it was selected.
                        Text(
                            if (activeCategoryId != null)
                                categories.find { it.id == activeCategoryId }?.name ?: "Channels"
                            else "All Channels",
                            color = uzairTextSecondary, fontSize = 15.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // When the active category has no visible channels, a message replaces the
                        // list.
                        if (filteredChannels.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("No channels in this category.", color = uzairTextSecondary, fontSize = 15.sp)
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxHeight(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Keying items by channel id lets the lazy list keep each row's
                                // remembered state, such as focus, when the list changes. Channel
                                // ids must be unique, because LazyColumn fails on duplicate keys.
                                items(filteredChannels, key = { it.id }) { ch ->
                                    ChannelRow(
                                        channel = ch,
                                        selected = ch.id == selectedChannel?.id,
                                        isFavourite = ch.favKey in favKeySet,
                                        onClick = { onChannelSelected(ch) },
                                        onToggleFavourite = {
                                            scope.launch {
                                                // The toggle runs in the screen's composition
                                                // coroutine scope, so it is cancelled if the screen
                                                // leaves composition. The item records the favKey,
                                                // the type "live", the name, the stream URL and the
                                                // logo URL.
                                                favoritesStore.toggle(
                                                    FavoriteItem(ch.favKey, "live", ch.name, ch.streamUrl, ch.logoUrl)
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // Right side — media preview.
                    Column(
                        modifier = Modifier.weight(1.5f)
                    ) {
                        Text(
                            "Preview",
                            color = uzairTextSecondary, fontSize = 15.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // The preview and its caption appear only when the caller holds a selected
                        // channel. Otherwise the placeholder fills the pane.
                        if (selectedChannel != null) {
                            // All four player managers are handed to the preview. Its fullscreen
                            // action forwards the selected channel's stream URL and name to
                            // onPlayFullscreen.
                            PreviewPlayer(
                                streamUrl = selectedChannel.streamUrl,
                                title = selectedChannel.name,
                                playerManager = playerManager,
                                vlcManager = vlcManager,
                                mpvManager = mpvManager,
                                sysManager = sysManager,
                                modifier = Modifier.fillMaxWidth().height(220.dp),
                                onFullscreen = { onPlayFullscreen(selectedChannel.streamUrl, selectedChannel.name) }
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                selectedChannel.name, color = uzairText,
                                fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis, maxLines = 2
                            )
                            Text(
                                selectedChannel.categoryName, color = uzairTextSecondary, fontSize = 14.sp
                            )
                        } else {
                            // The placeholder uses the same 220 dp height as the player, so the
                            // pane keeps its layout whether or not a channel is selected.
                            PreviewPlaceholder(Modifier.fillMaxWidth().height(220.dp))
                        }
                    }
                }
            }
        }
    }
}

// ============================================================
// Reusable mini-components for the Live TV tab
// ============================================================

@Composable
private fun CategoryRow(name: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The focus flag is per row and only changes the border, not the background.
    var focused by remember { mutableStateOf(false) }
    // Selection changes the background, so a focused and selected row shows both red fill and the
    // focus border.
    val bg = if (selected) uzairRed else uzairCard
    // onFocusChanged sits before focusable in the chain, so it observes the focus of the focusable
    // node that follows it. Focus gives a 2 dp text-coloured border, and otherwise the border is 1
    // dp in the card edge colour.
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) uzairText else uzairCardEdge,
                RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The folder icon switches from gold to the text colour on a selected row so it stays
        // visible on the red fill.
        Icon(
            Icons.Filled.Folder, contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) uzairText else uzairGold
        )
        Spacer(Modifier.width(8.dp))
        Text(
            name, modifier = Modifier.weight(1f),
            color = uzairText, fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The count sits after the weighted name, so a long name is ellipsized before it can push
        // the count off the row.
        Text(
            count.toString(),
            color = uzairTextSecondary, fontSize = 13.sp
        )
    }
}

/**
 * Draws one channel entry with its logo, name and favourite star. Tapping the row selects the
 * channel, while the star button only toggles the favourite. Selection takes priority over focus
 * for the border colour, and either one widens the border to 2 dp.
 */
@Composable
private fun ChannelRow(
    channel: LiveChannel,
    selected: Boolean,
    isFavourite: Boolean,
    onClick: () -> Unit,
    onToggleFavourite: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val bg = if (selected) Color(0xFF2A0A0A) else uzairCard
    // A selected row keeps its red border even when focused. Only unselected rows switch between
    // the focus colour and the card edge colour.
    val border = if (selected) uzairRed else (if (focused) uzairText else uzairCardEdge)
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .border(if (selected || focused) 2.dp else 1.dp, border, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Channel logo box — Coil ImageLoader, memory + disk cache.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(uzairBlack, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            val logoUrl = channel.logoUrl
            // When a channel has no logo URL, the generic live TV icon is drawn in the same 36 dp
            // box instead.
            if (logoUrl != null) {
                val ctx = LocalContext.current
                // The logo is decoded at 96×96 pixels rather than full size, which keeps each
                // cached bitmap small. Memory and disk caching are turned on so logos reload
                // quickly when rows scroll back into view.
                AsyncImage(
                    model = ImageRequest.Builder(ctx)
                        .data(logoUrl)
                        .size(Size(96, 96))
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp)
                )
            } else {
                Icon(Icons.Filled.LiveTv, contentDescription = null, modifier = Modifier.size(22.dp), tint = uzairTextSecondary)
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            channel.name, modifier = Modifier.weight(1f),
            color = uzairText, fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The star is its own IconButton, so its tap toggles the favourite without firing the
        // row's select action. Its fill and tint come from isFavourite, which the screen computes
        // from favKeySet.
        IconButton(onClick = onToggleFavourite, modifier = Modifier.size(32.dp)) {
            Icon(
                if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = "Favourite", modifier = Modifier.size(22.dp),
                tint = if (isFavourite) uzairGold else uzairTextSecondary
            )
        }
    }
}
