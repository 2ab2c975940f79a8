/*
 * Builds two Compose screens for series: a browser with a folder column beside a five-column
 * poster grid, and a detail screen that lists episodes by season. Both read StateFlows from
 * ContentViewModel, and the browser also reads FavoritesStore's favourites flow, all collected as
 * Compose state so each emission recomposes the screen. In family mode, categories and items are
 * filtered before the local folder selection narrows the grid. Tapping a card calls onOpenDetail.
 * The detail screen calls loadSeriesDetail when it enters and clearSeriesDetail on back, and an
 * episode row passes its stream URL and title to onPlay.
 */
package com.lorsalin.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import com.lorsalin.tv.data.FavoriteItem
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.SeriesItem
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
import kotlinx.coroutines.launch

/**
 * The grid's list is derived in three stages: the content's series items, then the family-mode
 * filter, then the selected folder. The only local state here is which folder is selected.
 */
@Composable
fun SeriesScreen(
    contentViewModel: ContentViewModel,
    favoritesStore: FavoritesStore,
    onBack: () -> Unit,
    onOpenDetail: (SeriesItem) -> Unit,
    onPlay: (String, String) -> Unit,
) {
    val state by contentViewModel.state.collectAsState()
    // The initial empty list means no card shows a filled star until the store's first emission
    // arrives.
    val favourites by favoritesStore.favourites.collectAsState(initial = emptyList())
    // This is rebuilt only when the favourites list changes, so each card checks membership in a
    // set instead of scanning the list.
    val favKeys = remember(favourites) { favourites.map { it.key }.toSet() }
    val scope = rememberCoroutineScope()
    // Null means "All Series". It is held with remember, so it resets to null when this screen
    // leaves composition.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }

    val content = state.content
    // Read the live mode so flipping it drops adult items and folders immediately.
    val modeState = contentViewModel.contentMode.collectAsState()
    // isFamilyMode turns the collected mode value into the flag used by all three filters below.
    val familyMode = isFamilyMode(modeState.value)
    // This is recomputed only when the category list or the mode changes. Outside family mode the
    // list passes through unchanged, and in family mode categories whose names isAdultName flags
    // are dropped from the folder column.
    val safeCategories = remember(content?.seriesCategories, familyMode) {
        val cats = content?.seriesCategories.orEmpty()
        if (!familyMode) cats
        else cats.filter { !isAdultName(it.name) }
    }
    // The result is the empty set outside family mode, so neither the item filter nor the
    // selection guard can match any id then.
    val adultCatIds = remember(content?.seriesCategories, familyMode) {
        if (familyMode) adultCategoryIds(content?.seriesCategories.orEmpty()) else emptySet()
    }
    // When family mode is off, the && short-circuits and every item stays. When it is on,
    // isAdultItem judges each item by its name, category name, category id and adultCatIds. This
    // list feeds the header count, the folder filter and, through selectedItems, the prefetch.
    val visible = remember(content?.seriesItems, familyMode, adultCatIds) {
        content?.seriesItems.orEmpty().filter {
            !(familyMode && isAdultItem(it.name, it.categoryName, it.categoryId, adultCatIds))
        }
    }

    // A selected adult folder is ignored while Family mode is on.
    val effectiveSelectedId = if (familyMode && selectedCategoryId != null && selectedCategoryId in adultCatIds) null else selectedCategoryId
    // A folder keeps only items whose categoryId equals the selected id. For example, selecting
    // "7" from items in categories 7, 7 and 9 yields two items, and a null selection yields the
    // whole visible list.
    val selectedItems = remember(visible, effectiveSelectedId) {
        effectiveSelectedId?.let { selected -> visible.filter { it.categoryId == selected } } ?: visible
    }
    // The fallback "Series" covers a selected id that no longer appears in safeCategories, for
    // example after a refresh changes the category list.
    val folderName = if (effectiveSelectedId == null) "All Series"
        else safeCategories.firstOrNull { it.id == effectiveSelectedId }?.name ?: "Series"

    // Prefetch the first posters of the shown series.
    val ctx = LocalContext.current
    // The effect is keyed on selectedItems, so switching folders or toggling the mode produces a
    // new list and restarts the prefetch for it.
    LaunchedEffect(selectedItems) {
        val loader = Coil.imageLoader(ctx)
        // At most 24 requests are enqueued, about the first five rows of the five-column grid. The
        // 400×600 size matches the roughly 2:3 shape of the cards.
        selectedItems.take(24).forEach { s ->
            val u = s.coverUrl
            // Null or blank cover URLs are skipped, so no request is made for them.
            if (!u.isNullOrBlank()) loader.enqueue(
                ImageRequest.Builder(ctx).data(u)
                    .size(Size(400, 600))
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED).build()
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E)))
            )
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Compact header — single row to give the grid more vertical room.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The plain arrow glyph is the back control here; the detail screen uses an icon
            // instead.
            IconButton(onClick = onBack) {
                Text("←", color = uzairText, fontSize = 22.sp)
            }
            Text("Series", color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all spare width, which pushes the count and the refresh
            // button to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // This counts every series that survived family filtering, not just the selected
            // folder. The per-folder count appears above the grid.
            Text(
                "${visible.size} series",
                color = uzairTextSecondary,
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.width(12.dp))
            // A forced reload goes through the view model, and its result comes back through the
            // collected state rather than from this call.
            IconButton(onClick = { contentViewModel.load(forceRefresh = true) }) {
                Text("↻", color = uzairText, fontSize = 20.sp)
            }
        }
        Spacer(
            modifier = Modifier.height(10.dp)
        )

        // The branch order matters. The spinner wins whenever loading is true, even if items
        // exist, and the error text replaces the body only when no items are visible, so a failed
        // refresh with items already present still shows the grid.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = uzairRed)
            }
            state.error != null && visible.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The earlier null check does not smart-cast through the delegated state property,
                // so the elvis operator is needed here.
                Text(state.error ?: "", color = uzairText, fontSize = 17.sp)
            }
            else -> Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weights 0.85 and 2.15 split the row's width so the folders take about 28%
                // and the grid about 72%.
                Column(
                    modifier = Modifier
                        .weight(0.85f)
                ) {
                    Text(
                        "Folders",
                        color = uzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The "All Series" tile always comes first and is shown even when there
                        // are no categories. Choosing it clears the selection.
                        item {
                            SeriesFolderTile(
                                title = "All Series",
                                selected = effectiveSelectedId == null,
                                onClick = { selectedCategoryId = null }
                            )
                        }
                        // The folder list is indexed by position with no keys. Each tile writes
                        // its category id into selectedCategoryId, which triggers the filtering
                        // above.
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

                Column(
                    modifier = Modifier.weight(2.15f)
                ) {
                    // This reads, for example, "All Series (120)" or "Drama (14)", using the
                    // per-folder count.
                    Text(
                        "$folderName (${selectedItems.size})",
                        color = uzairTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    // This empty state also appears when the selected folder holds only items that
                    // were filtered out in family mode.
                    if (selectedItems.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "No series in this folder.",
                                color = uzairTextSecondary,
                                fontSize = 15.sp
                            )
                        }
                    } else {
                        // With five fixed columns, each card's width is the grid width split five
                        // ways, and the poster's aspect ratio then sets the card's height.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Keying by favKey keeps each card's state attached to the same series
                            // when the list changes. favKey must be unique within selectedItems,
                            // because lazy grids reject duplicate keys. The star updates only when
                            // the favourites flow re-emits after toggle, which runs in this
                            // composition's coroutine scope.
                            items(selectedItems.size, key = { selectedItems[it].favKey }) { i ->
                                val item = selectedItems[i]
                                // Tapping a card opens the series detail page.
                                SeriesCard(
                                    series = item,
                                    isFavourite = item.favKey in favKeys,
                                    onClick = { onOpenDetail(item) },
                                    onToggleFavourite = { scope.launch { favoritesStore.toggle(item.toFavorite()) } }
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
    // The same interaction source is passed to clickable, so its focus events drive the border
    // width.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // The height is 82.dp × 2.2 = 180.4dp. Because indication is null there is no ripple, so focus
    // shows only through the border, and selection shows only through bold versus semibold text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(82.dp * 2.2f)
            .clip(shape)
            .background(Color(0x1AFFFFFF), shape)
            .border(BorderStroke(if (focused) 2.5.dp else 1.5.dp, uzairCardEdge), shape)
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            title,
            color = uzairText,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Stored under favKey with type "series"; url is blank unless the series is itself a stream (M3U).
private fun SeriesItem.toFavorite() = FavoriteItem(favKey, "series", name, url.orEmpty(), coverUrl)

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
    val borderWidth = if (focused) 3.dp else 1.dp
    val borderColor = if (focused) uzairRed else uzairCardEdge

    // onFocusChanged sits before focusable in the chain, so it observes that node's focus and
    // updates the border drawn above it.
    Column(
        modifier = Modifier
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .focusable()
    ) {
        // An aspect ratio of 0.68 makes the height equal the width divided by 0.68. For example, a
        // 150dp-wide card gets a poster about 220.6dp tall.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.68f)) {
            // Only the top corners are clipped, so the poster fits under the card's rounded top
            // edge and the title sits below it.
            PosterImage(
                imageUrl = series.coverUrl,
                title = series.name,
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
                // The icon shows a filled gold star for a favourite and an outlined star in text
                // colour otherwise, based only on the isFavourite flag.
                Icon(
                    imageVector = if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "Favourite",
                    tint = if (isFavourite) uzairGold else uzairText,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
        // The title allows two lines with an ellipsis, so long names do not change the row height
        // beyond two lines.
        Text(
            text = series.name,
            color = uzairText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }
}

/**
 * Episodes come from the view model's seriesDetail and seriesDetailLoading flows rather than from
 * the series argument. The series argument supplies only the title, the plot and the request.
 */
@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    contentViewModel: ContentViewModel,
    onBack: () -> Unit,
    onPlay: (url: String, name: String) -> Unit
) {
  val detail by contentViewModel.seriesDetail.collectAsState()
  val detailLoading by contentViewModel.seriesDetailLoading.collectAsState()

  // The effect is keyed on series.id, so recomposition does not refetch, but a different series
  // triggers a new load.
  LaunchedEffect(series.id) { contentViewModel.loadSeriesDetail(series) }

  Column(
      modifier =
          Modifier.fillMaxSize()
              .background(
                  Brush.verticalGradient(
                      listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E))
                  )
              )
              .padding(horizontal = 24.dp, vertical = 12.dp)
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // The detail is cleared before navigating back, so the view model's seriesDetail no longer
      // holds this series once the screen is left.
      IconButton(
          onClick = {
            contentViewModel.clearSeriesDetail()
            onBack()
          }
      ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = uzairText)
      }
      Text(
          text = series.name,
          color = uzairText,
          fontSize = 19.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f)
      )
    }
    // The plot is shown only when it is non-null and not blank, and it is capped at two lines.
    series.plot?.takeIf(String::isNotBlank)?.let { plot ->
      Spacer(Modifier.height(4.dp))
      Text(
          text = plot,
          color = uzairTextSecondary,
          fontSize = 12.sp,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
      )
    }
    Spacer(Modifier.height(6.dp))

    // The branch order matters. Loading shows the spinner, a null detail after loading counts as a
    // failure, and an empty seasons map gets its own message. The !! is needed because the
    // delegated detail value does not smart-cast.
    when {
      detailLoading ->
          Box(
              modifier = Modifier.fillMaxSize(),
              contentAlignment = Alignment.Center
          ) { CircularProgressIndicator(color = uzairRed) }
      detail == null ->
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "Could not load episodes for this series.",
                color = uzairTextSecondary,
                fontSize = 16.sp
            )
          }
      detail!!.seasons.isEmpty() ->
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No episodes found for this series.", color = uzairTextSecondary, fontSize = 16.sp)
          }
      else -> {
        val seasons = detail!!.seasons
        // The selection is keyed on seasons, so a new map resets it to the first key in the map's
        // iteration order. This branch runs only with a non-empty map, so the initial value is
        // never null.
        var selectedSeason by remember(seasons) { mutableStateOf(seasons.keys.firstOrNull()) }
        // A season key that is missing from the map yields an empty list rather than an error.
        val episodes = selectedSeason?.let { seasons[it] } ?: emptyList()

        Column(modifier = Modifier.fillMaxSize()) {
          Row(
              modifier =
                  Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.Top
          ) {
            // One scrolling chip per season, with its episode count.
            seasons.forEach { (seasonNum, eps) ->
              CategoryChip(
                  name = "Season $seasonNum (${eps.size})",
                  selected = selectedSeason == seasonNum,
                  onClick = { selectedSeason = seasonNum }
              )
            }
          }
          Spacer(Modifier.height(6.dp))
          // The season label reads, for example, "Season 2 · 10 episodes".
          Text(
              text = "Season ${selectedSeason} · ${episodes.size} episodes",
              color = uzairTextSecondary,
              fontSize = 13.sp,
              fontWeight = FontWeight.Bold
          )
          Spacer(Modifier.height(6.dp))

          LazyColumn(
              modifier = Modifier.fillMaxSize(),
              verticalArrangement = Arrangement.spacedBy(8.dp)
          ) {
            // Keys use episode ids, so ids must be unique within a season. A null cover becomes an
            // empty string before it reaches PosterImage.
            items(episodes, key = { it.id }) { episode ->
              EpisodeRow(episode.title, episode.coverUrl.orEmpty()) { onPlay(episode.streamUrl, episode.title) }
            }
          }
        }
      }
    }
  }
}

// Focusable episode entry: thumbnail, play icon and a single-line title;
// the border thickens and turns red while the row has focus.
@Composable
private fun EpisodeRow(title: String, coverUrl: String, onClick: () -> Unit) {
    // Focus is tracked locally and only affects the border's width and colour.
    var focused by remember { mutableStateOf(false) }
    // The background and border come before the padding, so the padding sits inside the border.
    // onFocusChanged precedes focusable so that it sees that node's focus.
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(uzairCard, RoundedCornerShape(12.dp))
        .border(
            if (focused) 2.dp else 1.dp,
            if (focused) uzairRed else uzairCardEdge,
            RoundedCornerShape(12.dp)
        )
        .onFocusChanged { focused = it.isFocused }
        .clickable(onClick = onClick)
        .focusable()
        .padding(horizontal = 12.dp, vertical = 8.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At 112×63dp the thumbnail is close to 16:9.
        PosterImage(
            coverUrl,
            title,
            modifier = Modifier
                .size(112.dp, 63.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        Spacer(Modifier.width(10.dp))
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = uzairRed
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the title all remaining width after the thumbnail, the spacers and the
        // icon, and long titles are cut to one line with an ellipsis.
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
