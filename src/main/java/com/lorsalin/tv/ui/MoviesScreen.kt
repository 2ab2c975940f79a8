/*
 * Renders a movie browser with a folder list on the left and a grid of poster cards on the right.
 * MoviesScreen reads content and loading or error state from ContentViewModel and the favourites
 * list from FavoritesStore. When family mode is on, it hides adult categories and titles, then
 * narrows the list to the selected category and prefetches the first 24 posters through Coil. The
 * selected category is local remembered state. A star tap launches a coroutine that writes to the
 * store, and the star redraws only when the store's flow emits again. FolderRow, CategoryChip and
 * MovieCard each keep their own focus flag so they can draw a heavier border while focused.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.data.FavoriteItem
import com.lorsalin.tv.data.VodItem
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.adultCategoryIds
import com.lorsalin.tv.data.isAdultItem
import com.lorsalin.tv.data.isAdultName
import com.lorsalin.tv.data.isFamilyMode
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import kotlinx.coroutines.launch

/**
 * Movies browser.
 *
 * Folder/category panes are driven by category_id mapping from vod_categories.
 * All Movies keeps a "show everything" fallback.
 */
@Composable
fun MoviesScreen(
    contentViewModel: ContentViewModel,
    favoritesStore: FavoritesStore,
    onBack: () -> Unit,
    onPlay: (streamUrl: String, title: String) -> Unit,
) {
    // Each new state emitted by the view model recomposes the whole screen, and every remember
    // block below is re-checked against its keys.
    val state by contentViewModel.state.collectAsState()
    // The initial empty list means every card shows an empty star until the store delivers its
    // first value.
    val favourites by favoritesStore.favourites.collectAsState(initial = emptyList())
    // This is rebuilt only when the favourites list changes, so each card's lookup is a set
    // membership test rather than a scan of the list.
    val favKeys = remember(favourites) { favourites.map { it.key }.toSet() }
    val scope = rememberCoroutineScope()
    // A null value means All Movies. The value is remembered but not saved, so it survives
    // recomposition but not this screen leaving the composition.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    val content = state.content

    // In family mode, adult categories and titles are hidden.
    val familyMode = isFamilyMode(contentViewModel.contentMode.collectAsState().value)
    // Outside family mode this is an empty set, so both the item filter and the selection check
    // below do nothing.
    val adultCatIds = remember(content?.vodCategories, familyMode) {
        if (familyMode) adultCategoryIds(content?.vodCategories.orEmpty()) else emptySet()
    }
    // An item is dropped only when family mode is on and isAdultItem reports true. The result is
    // recomputed when the items, the mode or the adult id set change.
    val items = remember(content?.vodItems, familyMode, adultCatIds) {
        (content?.vodItems.orEmpty()).filter {
            !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }
    // Categories are filtered here by isAdultName on the category name alone; adultCatIds is not
    // consulted.
    val categories = remember(content?.vodCategories, familyMode) {
        (content?.vodCategories.orEmpty()).filter {
            !(familyMode && isAdultName(it.name))
        }
    }
    // If family mode hides the selected category, the screen falls back to All Movies without
    // clearing selectedCategoryId. Example: with category "7" selected, turning family mode on
    // when "7" is adult shows everything, and turning it off again restores "7".
    val effectiveCategoryId = if (familyMode && selectedCategoryId in adultCatIds) null else selectedCategoryId
    // Filtering uses an exact match on categoryId, so items with a null or unknown category appear
    // only under All Movies.
    val visible = remember(items, effectiveCategoryId) {
        if (effectiveCategoryId == null) items else items.filter { it.categoryId == effectiveCategoryId }
    }
    // The "Movies" fallback covers a selected id that has no entry in the filtered category list.
    val selectedFolderName =
        if (effectiveCategoryId == null) {
            "All Movies"
        } else {
            categories.firstOrNull { it.id == effectiveCategoryId }?.name ?: "Movies"
        }

    // Prefetch posters for the first 24 visible movies.
    val context = LocalContext.current
    // The effect is keyed on the visible list, so switching folders or reloading cancels the
    // previous run and enqueues the new first 24 covers.
    LaunchedEffect(visible) {
        // Requests are enqueued and not awaited, so the loop returns quickly and the images
        // download in the background.
        val loader = Coil.imageLoader(context)
        visible.take(24).forEach { movie ->
            val url = movie.coverUrl
            // Null or blank cover URLs are skipped, so a folder of 24 movies without covers
            // enqueues nothing.
            if (!url.isNullOrBlank()) {
                // Each poster is requested at 400 by 600 with memory and disk caching enabled, so
                // later requests for the same URL may be served from cache.
                loader.enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(Size(400, 600))
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .build()
                )
            }
        }
    }

    // Vertical gradient background with horizontal padding; every body state below fills the
    // remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E)),
                ),
            )
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        // ── Top bar ──────────────────────────────────────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // onBack is passed straight through; this screen keeps no state that needs saving
            // before leaving.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                    modifier = Modifier.size(28.dp), tint = uzairText,
                )
            }
            // The weighted Spacer after the title pushes the count and the Reload button to the
            // right edge.
            Text("Movies", color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // This counts every item left after family filtering, not just the current folder; the
            // folder header shows that smaller number.
            Text(
                "${items.size} movies",
                color = uzairTextSecondary,
                fontSize = 15.sp,
            )
            Spacer(Modifier.width(12.dp))
            // Reload calls contentViewModel.load with true, which can move state back to loading
            // and swap the body for the spinner.
            IconButton(onClick = { contentViewModel.load(true) }) {
                Icon(
                    Icons.Filled.Refresh, contentDescription = "Reload",
                    tint = uzairText, modifier = Modifier.size(26.dp),
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── Body ─────────────────────────────────────────────────────────
        if (state.loading) {
            // Loading is checked first, so the spinner replaces the browser even when earlier
            // items are still held.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = uzairRed)
                    Spacer(Modifier.height(12.dp))
                    Text("Loading movies…", color = uzairTextSecondary, fontSize = 16.sp)
                }
            }
        } else if (state.error != null && items.isEmpty()) {
            // The error screen appears only when no items survive filtering. With an error but
            // some cached items, the browser is still shown and the error is not.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The elvis gives Text a non-null string because state.error is read again
                    // here.
                    Text(state.error ?: "", color = uzairText, fontSize = 17.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Tap Reload to try again.", color = uzairTextSecondary, fontSize = 15.sp)
                }
            }
        } else {
            // The two panes split the row by weight. Folders get 0.85 / 3.0, about 28% of the
            // width left after the 14dp gap, and posters get the other 72%.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Folder panel (left)
                Column(modifier = Modifier.weight(0.85f)) {
                    Text(
                        "Folders",
                        color = uzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The All Movies row is the only entry with a count. It shows items.size
                        // and is highlighted whenever no category is in effect.
                        item {
                            FolderRow(
                                name = "All Movies",
                                count = items.size,
                                selected = effectiveCategoryId == null,
                                onClick = { selectedCategoryId = null },
                            )
                        }
                        // Tapping a chip stores its id. If family mode hides that id,
                        // effectiveCategoryId still resolves to null and All Movies stays
                        // highlighted.
                        items(categories) { cat ->
                            CategoryChip(
                                name = cat.name,
                                selected = effectiveCategoryId == cat.id,
                                onClick = { selectedCategoryId = cat.id },
                            )
                        }
                    }
                }

                // Poster grid (right)
                Column(modifier = Modifier.weight(2.15f)) {
                    // The header shows the folder name with the number of visible items, for
                    // example "All Movies (120)".
                    Text(
                        "$selectedFolderName (${visible.size})",
                        color = uzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // This message only appears after a folder is chosen, or when filtering leaves
                    // nothing, because the error branch above handles an empty list that comes
                    // with an error.
                    if (visible.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("No movies in this folder.", color = uzairTextSecondary, fontSize = 15.sp)
                        }
                    } else {
                        // The grid is fixed at 5 columns, so the card width and poster height
                        // depend on the pane width.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Lazy grid keys must be unique, so each movie id may occur only once
                            // in the visible list.
                            items(visible, key = { it.id }) { movie ->
                                val isFav = favKeys.contains(movie.favKey)
                                // Tapping the card plays the stream with the movie name as the
                                // title. The star button inside the card handles its own click
                                // separately.
                                MovieCard(
                                    movie = movie,
                                    isFavourite = isFav,
                                    onClick = { onPlay(movie.streamUrl, movie.name) },
                                    onToggleFavourite = {
                                        scope.launch {
                                            // The favourite is stored under movie.favKey, the same
                                            // key favKeys checks, so the star updates once the
                                            // store emits.
                                            favoritesStore.toggle(
                                                FavoriteItem(
                                                    key = movie.favKey,
                                                    type = "vod",
                                                    name = movie.name,
                                                    url = movie.streamUrl,
                                                    logo = movie.coverUrl,
                                                )
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width folder entry with an icon, a name and a right-aligned count. It is red when
 * selected and has a thicker light border while focused.
 */
@Composable
private fun FolderRow(
    name: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Set only by onFocusChanged below; it drives only the border.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable and focusable so it sees the focus of the target they
    // add. Padding comes last, so it sits inside the background and border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) uzairRed else uzairCard,
                shape = RoundedCornerShape(12.dp),
            )
            .then(
                Modifier.border(
                    width = if (focused) 2.dp else 1.dp,
                    color = if (focused) uzairText else uzairCardEdge,
                    shape = RoundedCornerShape(12.dp),
                ),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon turns from gold to text colour when selected, keeping it visible against the
        // red background.
        Icon(
            Icons.Filled.Folder,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (selected) uzairText else uzairGold,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the name take the free space and ellipsize on one line, keeping the
        // count pinned to the right.
        Text(
            text = name,
            color = uzairText,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = count.toString(),
            color = uzairTextSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * A pill-shaped category button without a count. It uses the same selected colour and focus border
 * as FolderRow but a 20dp corner radius.
 */
@Composable
fun CategoryChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // Focus is tracked per chip instance and reset whenever the chip leaves the composition.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .background(
                color = if (selected) uzairRed else uzairCard,
                shape = RoundedCornerShape(20.dp),
            )
            .then(if (focused) Modifier.border(2.dp, uzairText, RoundedCornerShape(20.dp))
                  else Modifier.border(1.dp, uzairCardEdge, RoundedCornerShape(20.dp)))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Bold weight is the only text change for the selected chip; the background colour carries
        // the rest.
        Text(
            text = name,
            color = uzairText,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * A poster card with a favourite star in the top-right corner and up to two lines of title. A red
 * border marks focus.
 */
@Composable
private fun MovieCard(
    movie: VodItem,
    isFavourite: Boolean,
    onClick: () -> Unit,
    onToggleFavourite: () -> Unit,
) {
    // Drives only the border choice: 3dp red when focused, 1dp edge colour otherwise.
    var focused by remember { mutableStateOf(false) }
    // The card has no background of its own, so the poster and the gradient behind it show through
    // the title area.
    Column(
        modifier = Modifier
            .then(if (focused) Modifier.border(3.dp, uzairRed, RoundedCornerShape(12.dp))
                  else Modifier.border(1.dp, uzairCardEdge, RoundedCornerShape(12.dp)))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable(),
    ) {
        // The poster height is the width divided by 0.68. For example, a 136dp-wide card gets a
        // poster 200dp tall.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.68f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the top corners are clipped, matching the card's 12dp border above the title
            // text.
            PosterImage(
                imageUrl = movie.coverUrl,
                title = movie.name,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
            )
            // This button sits on top of the poster and consumes its own taps, so tapping the star
            // toggles the favourite without starting playback.
            IconButton(
                onClick = onToggleFavourite,
                modifier = Modifier.align(Alignment.TopEnd).size(36.dp),
            ) {
                // The filled gold star reflects isFavourite, which comes from favKeys and changes
                // only after the store emits.
                Icon(
                    imageVector = if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "Favourite",
                    modifier = Modifier.size(24.dp),
                    tint = if (isFavourite) uzairGold else uzairText,
                )
            }
        }
        // Titles are limited to two lines with an ellipsis, so card heights stay the same across a
        // grid row.
        Text(
            text = movie.name,
            color = uzairText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        )
    }
}
