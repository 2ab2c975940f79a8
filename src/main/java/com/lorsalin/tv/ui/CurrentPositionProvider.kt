package com.lorsalin.tv.ui

import androidx.media3.exoplayer.ExoPlayer

// Returns the player's current position in ms, or 0 if it can't be read
internal class CurrentPositionProvider(private val player: ExoPlayer) : () -> Long {
    override fun invoke(): Long {
        return try {
            player.currentPosition
        } catch (e: Exception) {
            // Any exception from the player yields 0 instead of reaching the caller.
            0L
        }
    }
}
