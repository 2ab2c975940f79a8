/*
 * Describes one playback session: its type, start time, stall count, and flags for error,
 * fallback, silence and engine.
 */
package com.lorsalin.tv.data

data class PlaybackEvent(
    val type: String = "live",
    val startedAtMillis: Long = 0,
    val startMs: Long? = null,
    val stalls: Int = 0,
    val error: Boolean = false,
    val hlsFallback: Boolean = false,
    val silent: Boolean = false,
    val vlcEngine: Boolean = false,
    val engine: String? = null
)
