/*
 * Appends the live-category action to base, which must already hold a query string, and parses the
 * returned array.
 */
package com.lorsalin.tv.data

fun ContentRepository.fetchLiveCategories(base: String): List<ContentCategory> {
    val array = getJsonArray("$base&action=get_live_categories")
    return parseCategories(array)
}
