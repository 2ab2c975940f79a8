/*
 * Bundles the live, VOD and series categories and items loaded together, each list defaulting to
 * empty.
 */
package com.lorsalin.tv.data

data class LoadedContent(
    val liveCategories: List<ContentCategory> = emptyList(),
    val liveChannels: List<LiveChannel> = emptyList(),
    val vodCategories: List<ContentCategory> = emptyList(),
    val vodItems: List<VodItem> = emptyList(),
    val seriesCategories: List<ContentCategory> = emptyList(),
    val seriesItems: List<SeriesItem> = emptyList()
) {
    /**
     * Categories are ignored here, so categories with no items still count as empty.
     */
    val isEmpty get() = liveChannels.isEmpty() && vodItems.isEmpty() && seriesItems.isEmpty()
}
