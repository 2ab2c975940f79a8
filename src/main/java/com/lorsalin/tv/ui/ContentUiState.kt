/*
 * Holds loading, refreshing and loaded flags, an optional error message and the loaded content.
 * Every field defaults to false or null.
 */
package com.lorsalin.tv.ui

import com.lorsalin.tv.data.LoadedContent

data class ContentUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val content: LoadedContent? = null,
)
