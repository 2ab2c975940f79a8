/*
 * Reads the player's duration in ms, returning 0 if the read throws.
 */
package com.lorsalin.tv.ui

import androidx.media3.exoplayer.ExoPlayer

internal class DurationProvider(private val player: ExoPlayer) : () -> Long {
    override fun invoke(): Long {
        return try {
            // An unknown duration is negative in ExoPlayer, so it also becomes 0.
            player.duration.takeIf { it > 0L } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
}
