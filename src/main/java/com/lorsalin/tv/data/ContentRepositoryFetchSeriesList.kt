/*
 * Appends the series-list action to base and returns the raw array unparsed.
 */
package com.lorsalin.tv.data

import com.google.gson.JsonArray

fun ContentRepository.fetchSeriesList(base: String): JsonArray {
    return getJsonArray("$base&action=get_series")
}
