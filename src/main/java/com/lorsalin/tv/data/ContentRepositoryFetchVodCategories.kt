/*
 * Appends the VOD-category action to base and parses the returned array.
 */
package com.lorsalin.tv.data

fun ContentRepository.fetchVodCategories(base: String): List<ContentCategory> {
    val array = getJsonArray("$base&action=get_vod_categories")
    return parseCategories(array)
}
