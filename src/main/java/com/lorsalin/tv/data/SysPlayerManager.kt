/*
 * Drives one reusable platform MediaPlayer and publishes loading, error and buffering through
 * uiState. play() keeps a live session for the same URL and only rebinds the surface. Otherwise it
 * resets the player, sets the data source with a fixed User-Agent header, binds the surface and
 * prepares asynchronously; the prepared listener then starts playback. The flags below are shared
 * by play, the player listeners and the query methods, which return 0 or false until the player is
 * prepared. Telemetry brackets each session between beginPlay and endPlay, and release() discards
 * the player, so the next play() builds a new one.
 */
package com.lorsalin.tv.data

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays streams through the platform's android.media.MediaPlayer with its video on a SurfaceView.
 */
class SysPlayerManager {

    /**
     * The URL of the current session; it is null after stop().
     */
    private var currentUrl: String? = null
    /**
     * Set by the completion listener; resume() will not restart after it, and isActiveUrl treats
     * the session as over.
     */
    private var ended = false
    /**
     * Set by the error listener or by a failed play(); a failed URL is then set up from scratch on
     * the next play().
     */
    private var loadFailed = false
    /**
     * True only between onPrepared and the next reset; position, duration, seek, pause and resume
     * all check it.
     */
    private var prepared = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Ensures PlaybackTelemetry.onReady fires at most once per play() call.
     */
    private var readyReported = false
    /**
     * Gates stop(), so teardown and endPlay run only after a play() that got through setup.
     */
    private var started = false
    private var surface: SurfaceView? = null
    /**
     * Kept so the old callback can be removed from the previous SurfaceView's holder before a new
     * one is added.
     */
    private var holderCallback: SurfaceHolder.Callback? = null

    /**
     * Buffering updates copy the current state, while errors and play starts replace it whole.
     */
    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * isPlaying can throw in some MediaPlayer states, hence the try; any exception reads as not
     * playing.
     */
    fun isPlayingUrl(url: String): Boolean {
        return try {
            currentUrl == url && prepared && mediaPlayer?.isPlaying == true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Looser than isPlayingUrl: it is true while still preparing or paused, and false after an
     * error or completion, so play() with the same URL then starts over.
     */
    fun isActiveUrl(url: String): Boolean {
        return currentUrl == url && mediaPlayer != null && !loadFailed && !ended
    }

    fun play(context: Context, url: String, isLive: Boolean, surfaceView: SurfaceView): Boolean {
        PlaybackTelemetry.init(context.applicationContext)
        // A blank URL is refused before the player is touched.
        if (url.isBlank()) {
            _uiState.value = PlayerUiState(false, "Could not play this stream.")
            return false
        }
        // Same stream still alive: only rebind the new surface.
        if (isActiveUrl(url)) {
            // The same URL is kept alive here: no reset, no prepare and no new telemetry session.
            attachSurface(surfaceView)
            return true
        }
        // Closes the previous session's telemetry before a new one begins.
        PlaybackTelemetry.endPlay()
        return try {
            // One MediaPlayer is reset and reused for every stream until release().
            val player = mediaPlayer ?: MediaPlayer().also { mp ->
                mp.setOnPreparedListener {
                    // The listeners are set once, when the player is created, and read the shared
                    // flags each time they fire, so they serve every later stream.
                    prepared = true
                    if (!readyReported) {
                        readyReported = true
                        PlaybackTelemetry.onReady()
                    }
                    // Playback starts here because prepareAsync returns before the media is ready.
                    it.start()
                    _uiState.value = PlayerUiState(false, null)
                }
                mp.setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            PlaybackTelemetry.onBuffering()
                            _uiState.value = _uiState.value.copy(isBuffering = true)
                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_END ->
                            _uiState.value = _uiState.value.copy(isBuffering = false)
                    }
                    // Returning false leaves other info events unhandled.
                    false
                }
                mp.setOnCompletionListener {
                    ended = true
                    _uiState.value = _uiState.value.copy(isBuffering = false)
                }
                mp.setOnErrorListener { _, _, _ ->
                    loadFailed = true
                    PlaybackTelemetry.onError()
                    _uiState.value = PlayerUiState(false, "Could not play this stream. Please try another channel.")
                    // Returning true marks the error handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    true
                }
                mediaPlayer = mp
            }
            // reset() returns the player to idle, so setDataSource is allowed whatever state the
            // last stream left it in.
            player.reset()
            prepared = false
            loadFailed = false
            ended = false
            currentUrl = url
            readyReported = false
            player.setDataSource(
                context.applicationContext, Uri.parse(url),
                mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            )
            // The surface is bound before prepareAsync, so video can show as soon as the prepared
            // listener starts playback.
            attachSurface(surfaceView)
            player.prepareAsync()
            _uiState.value = PlayerUiState(true, null)
            PlaybackTelemetry.beginPlay(isLive, "sys")
            started = true
            true
        } catch (_: Exception) {
            // A throw during setup leaves started unchanged, so a stop() after a first failed
            // play() does nothing.
            loadFailed = true
            PlaybackTelemetry.onError()
            _uiState.value = PlayerUiState(false, "Could not play this stream. Please try another channel.")
            false
        }
    }

    // The display follows the holder's surface as it is created and destroyed.
    private fun attachSurface(surfaceView: SurfaceView) {
        // The old holder's callback is removed first, so a surface left behind can no longer move
        // the display.
        try {
            surface?.holder?.let { h -> holderCallback?.let { h.removeCallback(it) } }
            val holder = surfaceView.holder
            val cb = object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {
                    try { mediaPlayer?.setDisplay(h) } catch (_: Exception) {}
                }

                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(h: SurfaceHolder) {
                    try { mediaPlayer?.setDisplay(null) } catch (_: Exception) {}
                }
            }
            holderCallback = cb
            holder.addCallback(cb)
            // If the surface already exists, surfaceCreated will not fire for the newly added
            // callback, so the display is set now.
            if (holder.surface?.isValid == true) mediaPlayer?.setDisplay(holder)
            surface = surfaceView
        } catch (_: Exception) {}
    }

    /**
     * Clears the stored callback, the player's display and the stored view; the player itself
     * keeps its state.
     */
    fun detachSurface() {
        try {
            surface?.holder?.let { h -> holderCallback?.let { h.removeCallback(it) } }
        } catch (_: Exception) {}
        holderCallback = null
        try { mediaPlayer?.setDisplay(null) } catch (_: Exception) {}
        surface = null
    }

    fun currentPositionMs(): Long {
        return try {
            // Before prepare, and on any exception, the position reads as 0.
            if (prepared) mediaPlayer?.currentPosition?.toLong() ?: 0L else 0L
        } catch (_: Exception) {
            0L
        }
    }

    // Live streams report no duration (-1), which reads as 0.
    fun durationMs(): Long {
        return try {
            if (prepared) (mediaPlayer?.duration ?: 0).coerceAtLeast(0).toLong() else 0L
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * For live streams the coerced duration is 0, so they are never seekable.
     */
    fun isSeekable(): Boolean = durationMs() > 0L

    fun seekTo(positionMs: Long) {
        try {
            // MediaPlayer takes an Int position in milliseconds, hence the conversion.
            if (prepared) mediaPlayer?.seekTo(positionMs.toInt())
        } catch (_: Exception) {}
    }

    fun pause() {
        try {
            // It pauses only while actually playing, so a repeated pause() is harmless.
            if (prepared && mediaPlayer?.isPlaying == true) mediaPlayer?.pause()
        } catch (_: Exception) {}
    }

    fun resume() {
        try {
            // A completed stream is not restarted; a new play() is needed.
            if (prepared && !ended) mediaPlayer?.start()
        } catch (_: Exception) {}
    }

    fun stop() {
        // No-op unless play() succeeded, so repeated calls are harmless.
        if (!started) return
        // Cleared first, so nested or repeated stop() calls return at the guard.
        started = false
        PlaybackTelemetry.endPlay()
        detachSurface()
        // reset() is valid in every state, unlike stop().
        try { mediaPlayer?.reset() } catch (_: Exception) {}
        // Every session flag returns to its initial value, matching a fresh manager apart from the
        // kept MediaPlayer.
        prepared = false
        loadFailed = false
        ended = false
        currentUrl = null
        readyReported = false
        _uiState.value = PlayerUiState(false, null)
    }

    fun release() {
        // stop() runs first, so telemetry and the surface are handled before the player is
        // destroyed.
        stop()
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }
}
