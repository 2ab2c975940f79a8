/*
 * Holds one live channel, with a favorites key built from its id under a fixed prefix.
 */
package com.lorsalin.tv.data

data class LiveChannel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val categoryId: String,
    val categoryName: String,
    val logoUrl: String? = null,
    val epgId: String? = null,
) { val favKey get() = "live:$id" }
