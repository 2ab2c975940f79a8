/*
 * Fetches the VOD and series category lists and catalogues by appending four action parameters to
 * one base query URL, runs the requests concurrently on the IO dispatcher and hands the results
 * back through caller-owned reference holders.
 */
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
    val vodCatsD = async(Dispatchers.IO) { repo.parseCategories(repo.getJsonArray("$base&action=get_vod_categories")) }
    val vodStreamsD = async(Dispatchers.IO) { repo.getJsonArray("$base&action=get_vod_streams") }
    val seriesCatsD = async(Dispatchers.IO) { repo.parseCategories(repo.getJsonArray("$base&action=get_series_categories")) }
    val seriesListD = async(Dispatchers.IO) { repo.getJsonArray("$base&action=get_series") }
    // Awaits run in a fixed order; if a request throws, its await rethrows and the holders after
    // it stay unassigned.
    vodCats.element = vodCatsD.await()
    vodStreams.element = vodStreamsD.await()
    seriesCats.element = seriesCatsD.await()
    seriesList.element = seriesListD.await()
}
