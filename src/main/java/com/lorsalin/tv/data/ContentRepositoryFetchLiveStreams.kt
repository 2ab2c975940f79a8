/*
 * Appends the live-stream action to base and returns the raw array unparsed.
 */
package com.lorsalin.tv.data

import com.google.gson.JsonArray

fun ContentRepository.fetchLiveStreams(base: String): JsonArray {
    return getJsonArray("$base&action=get_live_streams")
}
