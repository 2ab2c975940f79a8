/*
 * Appends the series-category action to base and parses the returned array.
 */
package com.lorsalin.tv.data

fun ContentRepository.fetchSeriesCategories(base: String): List<ContentCategory> {
    val array = getJsonArray("$base&action=get_series_categories")
    return parseCategories(array)
}
