package com.lorsalin.tv.data

/**
 * Category with id, display name and an item count that defaults to zero.
 */
data class ContentCategory(
    val id: String,
    val name: String,
    val count: Int = 0,
)
