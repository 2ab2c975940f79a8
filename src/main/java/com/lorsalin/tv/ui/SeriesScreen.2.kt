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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.ui.theme.UzairCard
import com.lorsalin.tv.ui.theme.UzairCardEdge
import com.lorsalin.tv.ui.theme.UzairGold
import com.lorsalin.tv.ui.theme.UzairRed
import com.lorsalin.tv.ui.theme.UzairSurface
import com.lorsalin.tv.ui.theme.UzairText
import com.lorsalin.tv.ui.theme.UzairTextSecondary

@Composable
fun SeriesScreen(
    username: String,
    app: UzairApplication,
    onLogout: () -> Unit
) {
    // The view model is rebuilt whenever the username changes, so one user's category selection
    // and sections never carry over to another user.
    val vm = remember(username) {
        ContentViewModel(
            app = app,
            username = username,
            _section = ContentSection.SERIES
        )
    }
    val state by vm.uiState.collectAsState()
    // Both favourite lists start empty, so their folder counts read 0 until the repository emits
    // its first value.
    val favourites by app.favoritesRepo.getAllFavoriteSeries(username).collectAsState(initial = emptyList())
    val favMovies by app.favoritesRepo.getAllFavoriteMovies(username).collectAsState(initial = emptyList())
    var selectedCategoryId by remember { mutableStateOf("") }
    val mode = remember { mutableStateOf(SERIES_MODE_SERIES) }
    fun setCategory(rowId: String) {
        selectedCategoryId = rowId
        vm.selectCategoryByRowId(rowId)
    }

    // Only categories whose rowId starts with "series_" are listed. The "All series" count is the
    // number of these categories, not the number of series.
    val portraitSeriesOnly = state.categories
        .filter { it.rowId.startsWith("series_") }
        .sortedByDescending { isArtOrSportsCategory(it.name, it.rowId) }
    val favSeriesSection = Section(
        id = FAVORITES_SERIES_ROW_ID,
        title = "Favourite Series",
        isLoading = false,
        items = favourites.map { it.toMediaItem() }
    )
    val favMoviesSection = Section(
        id = FAVORITES_MOVIES_ROW_ID,
        title = "Favourite Movies",
        isLoading = false,
        items = favMovies.map { it.toMediaItem() }
    )
    // Picks carry no category, rating or timestamps, so those fields are filled with empty strings
    // and zeros.
    val uzairPicksSection = Section(
        id = UZAIR_PICKS_ROW_ID,
        title = "Uzair Picks",
        isLoading = false,
        items = state.uzairPicks.map { pick ->
            MediaItem(
                streamId = pick.streamId,
                name = pick.name,
                streamIcon = pick.streamIcon,
                categoryId = "",
                rating = "",
                addedTimestamp = 0L,
                modifiedTimestamp = 0L,
                isSeries = pick.isSeries,
                seriesId = pick.seriesId,
                seasonId = pick.seasonId,
                episodeId = pick.episodeId
            )
        }
    )

    // The three quick modes replace every row with a single section. Only series mode shows the
    // view model's own rows.
    val displaySections = when (mode.value) {
        SERIES_MODE_FAVOURITES ->
            listOf(favSeriesSection)
        SERIES_MODE_FAV_MOVIES ->
            listOf(favMoviesSection)
        SERIES_MODE_UZAIR_PICKS ->
            listOf(uzairPicksSection)
        else -> {
            val rows = state.sections.toMutableList()
            // The picks row is added only when no category is chosen or the picks category is
            // chosen. It goes right after "recently_viewed" if that row exists, otherwise at the
            // end. For example, [recently_viewed, A, B] becomes [recently_viewed, picks, A, B].
            if (state.selectedCategoryId.isBlank() || state.selectedCategoryId == UZAIR_PICKS_ROW_ID) {
                val ri = rows.indexOfFirst { it.id == "recently_viewed" }
                if (ri >= 0) rows.add(ri + 1, uzairPicksSection)
                else rows += uzairPicksSection
            }
            rows.toList()
        }
    }

    // This is keyed on the boolean, so it runs only when the result flips. It switches into picks
    // mode when the picks category becomes selected, but never switches back out.
    LaunchedEffect(isUzairPicksCategory(state.selectedCategoryId)) {
        if (isUzairPicksCategory(state.selectedCategoryId)) mode.value = SERIES_MODE_UZAIR_PICKS
    }

    Box(Modifier.fillMaxSize()) {
        // The blurred poster is drawn only while a detail poster URL is set. The black gradient
        // from 0.75 to 0.88 alpha above it keeps text readable.
        if (state.detailPosterUrl.isNotBlank()) {
            GlideImage(
                url = state.detailPosterUrl,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(32.dp)
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(
                        Color.Black.copy(alpha = 0.75f),
                        Color.Black.copy(alpha = 0.88f)
                    )))
            )
        }
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(200.dp)
                    .background(UzairSurface.copy(alpha = 0.7f))
                    .padding(8.dp)
            ) {
                Text(
                    text = "Series",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    color = UzairText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(6.dp))
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // The four fixed folders always come before the category folders. "All series"
                    // is highlighted only in series mode with no category selected.
                    item {
                        FolderRow(
                            name = "All series",
                            count = portraitSeriesOnly.size,
                            selected = mode.value == SERIES_MODE_SERIES && state.selectedCategoryId.isBlank(),
                            onClick = {
                                mode.value = SERIES_MODE_SERIES
                                setCategory("")
                            }
                        )
                    }
                    // Favourites changes only the mode and leaves the view model's category alone,
                    // because this mode never shows the view model's rows.
                    item {
                        FolderRow(
                            name = "Favourites",
                            count = favourites.size,
                            selected = mode.value == SERIES_MODE_FAVOURITES,
                            onClick = {
                                mode.value = SERIES_MODE_FAVOURITES
                                selectedCategoryId = ""
                            }
                        )
                    }
                    item {
                        FolderRow(
                            name = "Fav Movies",
                            count = favMovies.size,
                            selected = mode.value == SERIES_MODE_FAV_MOVIES,
                            onClick = {
                                mode.value = SERIES_MODE_FAV_MOVIES
                                selectedCategoryId = ""
                            }
                        )
                    }
                    // Selecting the picks category also triggers the LaunchedEffect above, which
                    // sets the same mode again.
                    item {
                        FolderRow(
                            name = "Uzair Picks",
                            count = state.uzairPicks.size,
                            selected = mode.value == SERIES_MODE_UZAIR_PICKS,
                            onClick = {
                                mode.value = SERIES_MODE_UZAIR_PICKS
                                setCategory(UZAIR_PICKS_ROW_ID)
                            }
                        )
                    }
                    // Top-level categories come first because false sorts before true, then
                    // subcategories. Each group is sorted by case-insensitive name.
                    portraitSeriesOnly.sortedWith(
                        compareBy<CategoryItem> { it.parentId > 0 }.thenBy { it.name.lowercase() }
                    ).forEach { category ->
                        item {
                            // Subcategories are set apart only by three leading spaces, and they
                            // are not placed under their parent.
                            val sub = category.parentId > 0
                            FolderRow(
                                name = if (sub) "   ${category.name}" else category.name,
                                count = category.count,
                                selected = state.selectedCategoryId == category.rowId,
                                onClick = {
                                    mode.value = SERIES_MODE_SERIES
                                    setCategory(category.rowId)
                                }
                            )
                        }
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The content screen gets the view model state with its sections swapped for the
                // mode-specific rows.
                ContentScreen(
                    state = state.copy(sections = displaySections),
                    vm = vm,
                    compactRows = false,
                    username = username,
                    app = app,
                    onLogout = onLogout,
                    contentMode = CONTENT_MODE_SERIES,
                    onSwitchContentMode = { showSeries ->
                        if (!showSeries) mode.value = SERIES_MODE_SERIES
                    },
                    uzairPicks = state.uzairPicks,
                    onUzairPickPicked = { vm.recordUzairPickPicked(it) },
                    seriesQuickMode = mode.value,
                    onSeriesQuickMode = { mode.value = it },
                    drawerLabel = "Series",
                    uzairLogoFocusRequester = uzairLogoFocusRequester,
                    activeUzairLogoHighlight = true
                )
            }
        }
    }
}

@Composable
private fun FolderRow(name: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // Focus is tracked here only to thicken and recolour the border.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) UzairRed else UzairCard, RoundedCornerShape(12.dp))
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) UzairText else UzairCardEdge,
                RoundedCornerShape(12.dp)
            )
            .clickable { onClick() }
            .focusable()
            .onFocusChanged { focused = it.isFocused }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon switches from gold to the text colour on selection so it stays visible on the
        // red background.
        Icon(imageVector = Icons.Filled.Folder, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (selected) UzairText else UzairGold)
        Spacer(modifier = Modifier.width(8.dp))
        // The weight makes the name take the free space, so the count stays at the right edge and
        // long names are cut with an ellipsis.
        Text(name, modifier = Modifier.weight(1f), color = UzairText, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(count.toString(), color = UzairTextSecondary, fontSize = 13.sp)
    }
}
