package com.lorsalin.tv.data

/** A series with its episodes grouped by season number. */
data class SeriesDetail(
    val item: SeriesItem,
    val seasons: Map<Int, List<Episode>>,
)
