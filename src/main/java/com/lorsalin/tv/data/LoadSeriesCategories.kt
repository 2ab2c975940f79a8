/*
 * Appends the series-categories action to base, fetches the array, and parses it into categories.
 */
package com.lorsalin.tv.data

internal fun ContentRepository.loadSeriesCategories(base: String): List<ContentCategory> {
        return parseCategories(
            getJsonArray("$base&action=get_series_categories")
        )
    }
