package com.lorsalin.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.data.adultCategoryIds
import com.lorsalin.tv.data.isAdultItem
import com.lorsalin.tv.data.isAdultName
import com.lorsalin.tv.data.isFamilyMode
import com.lorsalin.tv.ui.theme.UzairBorder
import com.lorsalin.tv.ui.theme.UzairRed
import com.lorsalin.tv.ui.theme.UzairText
import com.lorsalin.tv.ui.theme.UzairTextSecondary
import kotlinx.coroutines.launch

@Composable
fun SeriesScreen(
    contentViewModel: ContentViewModel,
    favoritesStore: FavoritesStore,
    onBack: () -> Unit,
    onOpenDetail: (SeriesItem) -> Unit,
    onPlay: (String, String) -> Unit,
) {
    val state by contentViewModel.state.collectAsState()
    val favourites by favoritesStore.favourites.collectAsState(initial = emptyList())
    // Set of favourite keys, rebuilt only when the favourites list changes, so each card's
    // membership check is a set lookup.
    val favKeys = remember(favourites) { favourites.map { it.key }.toSet() }
    val scope = rememberCoroutineScope()
    // This raw selection is never cleared by a mode change; it is masked below, so turning Family
    // mode off brings back a previously chosen adult folder.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }

    val content = state.content
    // Read the live mode so flipping it drops adult items and folders immediately.
    val modeFlow = contentViewModel.contentMode.collectAsState()
    val familyMode = isFamilyMode(modeFlow.value)
    val safeCategories = remember(content?.seriesCategories, familyMode) {
        val cats = content?.seriesCategories.orEmpty()
        if (!familyMode) cats
        else cats.filter { !isAdultName(it.name) }
    }
    // Outside Family mode this set is empty, so it never filters anything there.
    val adultCatIds = remember(content?.seriesCategories, familyMode) {
        if (familyMode) adultCategoryIds(content?.seriesCategories.orEmpty()) else emptySet()
    }
    // Keyed on adultCatIds as well, so a new category list re-filters the items even if the item
    // list itself is unchanged.
    val visible = remember(content?.seriesItems, familyMode, adultCatIds) {
        content?.seriesItems.orEmpty().filter {
            !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }

    // A selected adult folder is ignored while Family mode is on.
    val effectiveSelectedId = if (familyMode && selectedCategoryId != null && selectedCategoryId in adultCatIds) null else selectedCategoryId
    // With no effective selection every visible item is shown, so a masked adult folder falls back
    // to the whole list.
    val selectedItems = remember(visible, effectiveSelectedId) {
        effectiveSelectedId?.let { selected -> visible.filter { it.categoryId == selected } } ?: visible
    }
    // The "Series" fallback covers a selected id that is no longer among the safe categories, for
    // example after a reload removed it.
    val folderName = if (effectiveSelectedId == null) "All Series"
        else safeCategories.firstOrNull { it.id == effectiveSelectedId }?.name ?: "Series"

    // Prefetch the first posters of the shown series.
    val ctx = LocalContext.current
    // Keyed on the shown list, so switching folders restarts the prefetch for the new folder. The
    // first 24 covers just under five rows of the five-column grid (24 / 5 = 4.8).
    LaunchedEffect(selectedItems) {
        val loader = coil.Coil.imageLoader(ctx)
        selectedItems.take(24).forEach { s ->
            val u = s.coverUrl
            // Items without a cover URL are skipped rather than sent to the loader.
            if (!u.isNullOrBlank()) loader.enqueue(
                coil.request.ImageRequest.Builder(ctx).data(u)
                    .size(coil.size.Size(400, 600))
                    .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                    .memoryCachePolicy(coil.request.CachePolicy.ENABLED).build()
            )
        }
    }

    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E)))
            )
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top
    ) {
        // Compact header — single row to give the grid more vertical room.
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            IconButton(onClick = onBack) {
                Text("←", color = UzairText, fontSize = 22.sp)
            }
            Text("Series", color = UzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.weight(1f))
            // This counts every series left after the Family filter, not just the current folder.
            // The folder count appears above the grid.
            Text(
                "${visible.size} series",
                color = UzairTextSecondary,
                fontSize = 15.sp
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
            // A forced load is requested, so this refreshes even when content is already present.
            IconButton(onClick = { contentViewModel.load(force = true) }) {
                Text("↻", color = UzairText, fontSize = 20.sp)
            }
        }
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(10.dp)
        )

        // Order matters. Loading wins over everything. The error is shown only when there is
        // nothing to list. If items are available, they stay on screen and the error text is not
        // shown.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = UzairRed)
            }
            state.error != null && visible.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The elvis is needed because the earlier null check on state.error cannot
                // smart-cast a property read from another object.
                Text(state.error ?: "", color = UzairText, fontSize = 17.sp)
            }
            else -> androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The 0.85 : 2.15 weights give the folder list 0.85 / 3 ≈ 28% of the row and the
                // grid the rest.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .weight(0.85f)
                ) {
                    Text(
                        "Folders",
                        color = UzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    androidx.compose.foundation.layout.Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier
                            .fillMaxHeight(),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                    ) {
                        // "All Series" is highlighted whenever the effective selection is null,
                        // including while an adult folder is masked.
                        item {
                            SeriesFolderTile(
                                title = "All Series",
                                selected = effectiveSelectedId == null,
                                onClick = { selectedCategoryId = null }
                            )
                        }
                        items(safeCategories.size) { index ->
                            val category = safeCategories[index]
                            SeriesFolderTile(
                                title = category.name,
                                selected = effectiveSelectedId == category.id,
                                onClick = { selectedCategoryId = category.id }
                            )
                        }
                    }
                }

                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(2.15f)
                ) {
                    Text(
                        "$folderName (${selectedItems.size})",
                        color = UzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    androidx.compose.foundation.layout.Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    // This is reached when the chosen folder has no items left after filtering.
                    if (selectedItems.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "No series in this folder.",
                                color = UzairTextSecondary,
                                fontSize = 15.sp
                            )
                        }
                    } else {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                        ) {
                            // Item keys keep focus and scroll position stable when the list
                            // changes. They must be unique within the list, or the lazy grid
                            // fails.
                            items(selectedItems.size, key = { selectedItems[it].key }) { i ->
                                val item = selectedItems[i]
                                // Tapping a card opens the series detail page.
                                SeriesTileCard(
                                    item = item,
                                    isFavourite = item.key in favKeys,
                                    onClick = { onOpenDetail(item) },
                                    onFavourite = { scope.launch { favoritesStore.toggle(item.toFavorite()) } }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SeriesFolderTile(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each folder is a translucent pill that fills the column width, wraps its
    // title to at most two lines and gets a thicker border when focused.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // The height is 82.dp × 2.2 = 180.4.dp. It is fixed, so a two-line title never changes the
    // tile size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((82.dp * 2.2f))
            .clip(shape)
            .background(Color(0x1AFFFFFF), shape)
            .border(BorderStroke(if (focused) 2.5.dp else 1.5.dp, UzairBorder), shape)
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            title,
            color = UzairText,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
