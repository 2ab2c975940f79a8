/*
 * Holds playback UI status; defaults to buffering with no error.
 */
package com.lorsalin.tv.data

data class PlayerUiState(
    val isBuffering: Boolean = true,
    val error: String? = null,
)
