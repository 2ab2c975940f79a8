package com.lorsalin.tv.data

import kotlin.collections.Grouping

/**
 * Each string is its own key, so eachCount() counts occurrences per distinct string.
 */
class ContentRepositoryWithCountsGrouping(private val groupingBy: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return groupingBy.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
