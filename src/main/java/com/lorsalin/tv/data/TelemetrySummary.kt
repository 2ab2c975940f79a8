package com.lorsalin.tv.data

/**
 * Totals over the kept plays, as PlaybackTelemetry.summary publishes them; avgStartMs is null while
 * no play has reached its first frame.
 */
data class TelemetrySummary(
    val plays: Int = 0,
    val avgStartMs: Long? = null,
    val totalStalls: Int = 0,
    val errors: Int = 0,
    val hlsFallbacks: Int = 0,
    val silentPlays: Int = 0,
    val vlcPlays: Int = 0,
    val mpvPlays: Int = 0,
    val sysPlays: Int = 0,
    val lastType: String? = null,
    val lastStartMs: Long? = null,
    val lastStalls: Int = 0,
)
