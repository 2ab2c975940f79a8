package com.lorsalin.tv

data class HomeCounts(
    val liveTv: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val reloading: Boolean = false,
    val error: String? = null
)
