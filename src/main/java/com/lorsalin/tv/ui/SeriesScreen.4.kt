package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    contentViewModel: ContentViewModel,
    onBack: () -> Unit,
    onPlay: (url: String, name: String) -> Unit
) {
  val detail by contentViewModel.seriesDetail.collectAsState()
  val detailLoading by contentViewModel.seriesDetailLoading.collectAsState()

  // Keyed on series.id, so the load runs once per series and not on every recomposition; opening a
  // different series restarts it.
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
      // The detail lives in the view model and outlives this screen. It is cleared before leaving,
      // since the next screen's first frame is drawn before its load effect runs.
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
    // Null and blank plots are both skipped, together with their spacer.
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

    when {
      // Loading is checked first, so whatever detail is still held never shows while a fetch is
      // under way.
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
      // The null branch above rules out null here. The !! is needed because a delegated property
      // cannot be smart-cast.
      detail!!.seasons.isEmpty() ->
          Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No episodes found for this series.", color = uzairTextSecondary, fontSize = 16.sp)
          }
      else -> {
        val seasons = detail!!.seasons
        // Keyed on the seasons map, so a new detail resets the selection to its first key. Which
        // season comes first follows the map's iteration order. The map is never empty here.
        var selectedSeason by remember(seasons) { mutableStateOf(seasons.keys.firstOrNull()) }
        // With no selection the list is empty rather than null.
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
                  label = "Season $seasonNum (${eps.size})",
                  selected = selectedSeason == seasonNum,
                  onClick = { selectedSeason = seasonNum }
              )
            }
          }
          Spacer(Modifier.height(6.dp))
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
            // Episode ids must be unique within a season, since LazyColumn rejects duplicate keys.
            items(episodes, key = { it.id }) { episode -> EpisodeItem(episode = episode, series = series, onPlay = onPlay) }
          }
        }
      }
    }
  }
}
