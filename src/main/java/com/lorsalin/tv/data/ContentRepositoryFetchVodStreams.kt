/*
 * Appends the VOD-stream action to base and returns the raw array unparsed.
 */
package com.lorsalin.tv.data

import com.google.gson.JsonArray

fun ContentRepository.fetchVodStreams(base: String): JsonArray {
    return getJsonArray("$base&action=get_vod_streams")
}
