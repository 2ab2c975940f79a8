/*
 * Callback that seeks the player to an absolute position in ms. Any exception the seek throws is
 * swallowed.
 */
package com.lorsalin.tv.ui

import androidx.media3.exoplayer.ExoPlayer

internal class SeekHandler(private val player: ExoPlayer) : (Long) -> Unit {
    override fun invoke(target: Long) {
        try {
            player.seekTo(target)
        } catch (e: Exception) {
            // Seek failures are ignored
        }
    }
}
