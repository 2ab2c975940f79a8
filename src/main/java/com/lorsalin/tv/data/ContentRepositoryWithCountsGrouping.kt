/*
 * Groups strings by their own value, so eachCount on it tallies each distinct string.
 */
package com.lorsalin.tv.data

class ContentRepositoryWithCountsGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
