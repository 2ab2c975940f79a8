package com.lorsalin.tv.data

import com.google.gson.JsonArray
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadXtreamVodSeriesParts(
    repo: ContentRepository,
    base: String,
    vodCats: Ref.ObjectRef<List<ContentCategory>>,
    vodStreams: Ref.ObjectRef<JsonArray>,
    seriesCats: Ref.ObjectRef<List<ContentCategory>>,
    seriesList: Ref.ObjectRef<JsonArray>,
) {
    // All four requests start before any await, so they run concurrently on the IO dispatcher.
    val d1 = async(Dispatchers.IO) { repo.parseCategories(repo.getJsonArray("$base&action=get_vod_categories")) }
    val d2 = async(Dispatchers.IO) { repo.getJsonArray("$base&action=get_vod_streams") }
    val d3 = async(Dispatchers.IO) { repo.parseCategories(repo.getJsonArray("$base&action=get_series_categories")) }
    val d4 = async(Dispatchers.IO) { repo.getJsonArray("$base&action=get_series") }
    // Awaits run in fixed order. A failed request rethrows at its await, leaving later refs
    // unassigned.
    vodCats.element = d1.await()
    vodStreams.element = d2.await()
    seriesCats.element = d3.await()
    seriesList.element = d4.await()
}
