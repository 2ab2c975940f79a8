package com.lorsalin.tv.data

/**
 * favKey prefixes the id with "series:", so id "42" gives "series:42". url is set only for M3U
 * series, whose entry is itself a stream.
 */
data class SeriesItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val coverUrl: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val url: String? = null,
) { val favKey get() = "series:$id" }
