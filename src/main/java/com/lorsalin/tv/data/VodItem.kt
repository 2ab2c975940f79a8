/*
 * Describes a video item whose favKey adds a "vod:" prefix to its id.
 */
package com.lorsalin.tv.data

data class VodItem(
    val id: String,
    val name: String,
    val streamUrl: String,
    val categoryId: String,
    val categoryName: String,
    val coverUrl: String? = null,
    val plot: String? = null,
    val rating: String? = null
) {
    val favKey: String get() = "vod:$id"
}
