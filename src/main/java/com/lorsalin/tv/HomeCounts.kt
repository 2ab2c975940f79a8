package com.lorsalin.tv

/**
 * Bundles live, VOD and series counts with a reload flag and an optional message.
 */
data class HomeCounts(
    val liveCount: Int = 0,
    val vodCount: Int = 0,
    val seriesCount: Int = 0,
    val reloading: Boolean = false,
    val message: String? = null
)
