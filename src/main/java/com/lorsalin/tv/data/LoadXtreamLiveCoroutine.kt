/*
 * Fetches only live categories and live streams, the two requests running concurrently on the IO
 * dispatcher. Each result is stored in its caller-supplied holder once awaited, and a failure in
 * either request cancels the other.
 */
package com.lorsalin.tv.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun ContentRepository.loadXtreamLiveCoroutine(base: String, liveCats: Ref.ObjectRef<List<ContentCategory>>, liveStreams: Ref.ObjectRef<com.google.gson.JsonArray?>) {
        coroutineScope {
            val liveCatsD    = async(Dispatchers.IO) { parseCategories(getJsonArray("$base&action=get_live_categories")) }
            val liveStreamsD = async(Dispatchers.IO) { getJsonArray("$base&action=get_live_streams") }
            liveCats.element    = liveCatsD.await()
            liveStreams.element = liveStreamsD.await()
        }
    }
