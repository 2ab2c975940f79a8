/*
 * Lets the user search the live channels, movies and series already loaded by ContentViewModel,
 * without a new request. The query is kept in local state, trimmed and lowercased, then matched
 * against each of the three cached lists. In family mode, items that isAdultItem flags are dropped
 * from the results. A single when block picks one view to show: loading, error, a prompt for a
 * longer query, no results, or a LazyColumn with one section per non-empty list. Tapping a channel
 * or movie row calls onPlay, and tapping a series row calls onOpenSeries.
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.data.adultCategoryIds
import com.lorsalin.tv.data.isAdultItem
import com.lorsalin.tv.data.isFamilyMode
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

/**
 * Cross-library search: Live channels, Movies (VOD) and TV Shows (Series),
 * matched client-side (case-insensitive "contains") against the cached content.
 * Empty results show a clear message rather than a blank list.
 */
@Composable
fun SearchScreen(
    contentViewModel: ContentViewModel,
    onBack: () -> Unit,
    onPlay: (streamUrl: String, title: String) -> Unit,
    onOpenSeries: (SeriesItem) -> Unit
) {
    // Collecting the flow makes the screen recompose on every new state, so loading, error and
    // content changes show up at once.
    val state by contentViewModel.state.collectAsState()
    // The query lives only as long as this composition because it uses remember, so it starts
    // empty again when the screen is re-entered.
    var query by remember { mutableStateOf("") }
    val content = state.content

    // For example, the typed text "  Ab " becomes "ab", which has length 2 and runs a search,
    // while " a " becomes "a" and runs none.
    val q = query.trim().lowercase()

    // Family/kids mode: scrub adult matches out of the universal result lists.
    val contentMode by contentViewModel.contentMode.collectAsState()
    // This is read as its own flow, so switching modes re-filters the current results without a
    // new search.
    val familyMode = isFamilyMode(contentMode)

    // The adult category set is built once per content/mode pair, and it stays empty outside
    // family mode so the category lists are not scanned at all.
    val adultCatIds = remember(content, familyMode) {
        if (!familyMode) emptySet<String>() else
            adultCategoryIds(content?.liveCategories.orEmpty()) +
                adultCategoryIds(content?.vodCategories.orEmpty()) +
                adultCategoryIds(content?.seriesCategories.orEmpty())
    }
    // This list is recomputed only when one of its keys changes. Because && stops early,
    // isAdultItem is never called when family mode is off. Below two characters the result is an
    // empty list, without scanning anything.
    val liveResults = remember(content, q, familyMode, adultCatIds) {
        if (q.length < 2) emptyList() else content?.liveChannels.orEmpty().filter {
            it.name.lowercase().contains(q) &&
                !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }
    val vodResults = remember(content, q, familyMode, adultCatIds) {
        if (q.length < 2) emptyList() else content?.vodItems.orEmpty().filter {
            it.name.lowercase().contains(q) &&
                !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }
    val seriesResults = remember(content, q, familyMode, adultCatIds) {
        if (q.length < 2) emptyList() else content?.seriesItems.orEmpty().filter {
            it.name.lowercase().contains(q) &&
                !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }
    // The total only decides whether the "no results" message or the list is shown. The
    // per-section counts come from each list's own size.
    val total = liveResults.size + vodResults.size + seriesResults.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E)))
            )
            .padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        // Top bar: back + title
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = uzairText)
            }
            Text("Search", color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(10.dp))

        // Search field — typing filters all three lists live.
        TextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search channels, movies, shows…") },
            leadingIcon = { Icon(Icons.Filled.Search, null, tint = uzairTextSecondary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            // Results already follow the query, so the search key does nothing extra.
            keyboardActions = KeyboardActions(onSearch = { }),
            colors = TextFieldDefaults.colors(
                focusedTextColor = uzairText, unfocusedTextColor = uzairText,
                focusedContainerColor = uzairCard, unfocusedContainerColor = uzairCard,
                cursorColor = uzairRed, focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        Spacer(Modifier.height(12.dp))

        // The branches are checked in order, so loading wins even when older content and a valid
        // query exist.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("Loading content…", color = uzairTextSecondary, fontSize = 16.sp)
            }
            // An error only replaces the screen when there is no content at all. If cached content
            // is present alongside an error, search still runs over it.
            state.error != null && content == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // state is a delegated property, so the null check above does not smart-cast
                // error, and the elvis is needed only to give Text a non-null String.
                Text(state.error ?: "", color = uzairText, fontSize = 17.sp)
            }
            // This uses the same two-character threshold as the filters, so the prompt appears
            // exactly when all three lists were left empty on purpose.
            q.length < 2 -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("Type at least 2 letters to search.", color = uzairTextSecondary, fontSize = 16.sp)
            }
            total == 0 -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // The message quotes the raw query as typed, spaces included, not the trimmed q
                // that was matched.
                Text("No results for \"$query\".", color = uzairTextSecondary, fontSize = 16.sp)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A section and its header are emitted only when the list has items, so a header
                // never shows a count of zero.
                if (liveResults.isNotEmpty()) {
                    item { ResultHeader("Live Channels (${liveResults.size})") }
                    // Prefixes keep keys unique across sections, so a channel and a movie sharing
                    // an id don't collide. LazyColumn rejects duplicate keys, so id
                    // must be unique within each list.
                    items(liveResults, key = { "live_${it.id}" }) { ch ->
                        SearchRow(
                            name = ch.name,
                            detail = ch.categoryName,
                            icon = Icons.Filled.Tv,
                            onClick = { onPlay(ch.streamUrl, ch.name) }
                        )
                    }
                }
                if (vodResults.isNotEmpty()) {
                    item { ResultHeader("Movies (${vodResults.size})") }
                    items(vodResults, key = { "vod_${it.id}" }) { v ->
                        SearchRow(
                            name = v.name,
                            detail = v.categoryName,
                            icon = Icons.Filled.Movie,
                            onClick = { onPlay(v.streamUrl, v.name) }
                        )
                    }
                }
                if (seriesResults.isNotEmpty()) {
                    item { ResultHeader("TV Shows (${seriesResults.size})") }
                    // Series are keyed by id and open a detail screen instead of playing
                    // directly.
                    items(seriesResults, key = { "series_${it.id}" }) { s ->
                        SearchRow(
                            name = s.name,
                            detail = s.categoryName,
                            icon = Icons.Filled.LiveTv,
                            onClick = { onOpenSeries(s) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a bold section title. The padding adds a little space above each title, on top of the
 * list's 8 dp item spacing.
 */
@Composable
private fun ResultHeader(text: String) {
    Text(
        text, color = uzairText, fontSize = 17.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
    )
}

/**
 * Draws one tappable result card with an icon, a name and a detail. The card's border grows
 * thicker and turns red while it has focus, which shows the D-pad position.
 */
@Composable
private fun SearchRow(name: String, detail: String, icon: ImageVector, onClick: () -> Unit) {
    // Each row keeps its own focus flag, so only the focused card is highlighted.
    var focused by remember { mutableStateOf(false) }
    // Background and border come before the padding, so the padding sits inside the card.
    // onFocusChanged is placed ahead of focusable so it sees that node's focus changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(uzairCard, RoundedCornerShape(12.dp))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) uzairRed else uzairCardEdge,
                shape = RoundedCornerShape(12.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .focusable()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = uzairRed, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name all leftover width, so a long name is cut off with an ellipsis
        // instead of pushing the detail off the row.
        Text(
            name, color = uzairText, fontSize = 15.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The detail text has no weight, so it takes only the width it needs at the right end of
        // the row.
        Text(detail, color = uzairTextSecondary, fontSize = 13.sp)
    }
}
