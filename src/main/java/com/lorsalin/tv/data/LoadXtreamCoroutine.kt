/*
 * Fetches live, VOD and series categories and item lists concurrently on the IO dispatcher, then
 * writes each result into its caller-supplied Ref holder. The caller reads the holders after this
 * returns. The series requests go through loadSeriesCategories and loadSeriesList, which build the
 * same query form as the inline calls.
 */
package com.lorsalin.tv.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun ContentRepository.loadXtreamCoroutine(
    base: String,
    liveCats: Ref.ObjectRef<List<ContentCategory>>,
    liveStreams: Ref.ObjectRef<com.google.gson.JsonArray?>,
    vodCats: Ref.ObjectRef<List<ContentCategory>>,
    vodStreams: Ref.ObjectRef<com.google.gson.JsonArray?>,
    seriesCats: Ref.ObjectRef<List<ContentCategory>>,
    seriesList: Ref.ObjectRef<com.google.gson.JsonArray?>
) {
    // coroutineScope returns only after every async child completes; if one throws, the rest are
    // cancelled and the exception propagates to the caller.
    coroutineScope {
        // Run all 6 requests in parallel
        val liveCatsD   = async(Dispatchers.IO) { parseCategories(getJsonArray("$base&action=get_live_categories")) }
        val liveStreamsD= async(Dispatchers.IO) { getJsonArray("$base&action=get_live_streams") }
        val vodCatsD    = async(Dispatchers.IO) { parseCategories(getJsonArray("$base&action=get_vod_categories")) }
        val vodStreamsD = async(Dispatchers.IO) { getJsonArray("$base&action=get_vod_streams") }
        val seriesCatsD = async(Dispatchers.IO) { loadSeriesCategories(base) }
        val seriesListD = async(Dispatchers.IO) { loadSeriesList(base) }

        // Holders are assigned one at a time in this order, so a failure can leave some holders
        // set and the rest unassigned.
        liveCats.element    = liveCatsD.await()
        liveStreams.element = liveStreamsD.await()
        vodCats.element     = vodCatsD.await()
        vodStreams.element  = vodStreamsD.await()
        seriesCats.element  = seriesCatsD.await()
        seriesList.element  = seriesListD.await()
    }
}
