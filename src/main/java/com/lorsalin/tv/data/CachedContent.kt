/*
 * Pairs loaded content with a playlist key and a save time, all defaulted.
 */
package com.lorsalin.tv.data

data class CachedContent(
    val savedAtMillis: Long = 0L,
    val playlistKey: String = "",
    val content: LoadedContent = LoadedContent()
)
