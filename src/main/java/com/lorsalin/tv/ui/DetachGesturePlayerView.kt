/*
 * Callback that detaches the given PlayerView from its player by setting its player to null.
 */
package com.lorsalin.tv.ui

import androidx.media3.ui.PlayerView

internal object DetachGesturePlayerView : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = null
    }
}
