/*
 * One playable episode of a series, tagged with its season number.
 */
package com.lorsalin.tv.data

data class Episode(
    val id: String,
    val title: String,
    val streamUrl: String,
    val season: Int,
    val coverUrl: String? = null,
)
