package com.lorsalin.tv.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

class SharedPlayerManager {

    companion object {
        /**
         * 300 MiB, which is 300 × 1024 × 1024 = 314,572,800 bytes. The least-recently-used entries
         * are evicted beyond this.
         */
        private const val MEDIA_CACHE_MAX_BYTES = 300L * 1024 * 1024

        @Volatile private var mediaCache: SimpleCache? = null

        private fun getMediaCache(context: Context): SimpleCache {
            // Double-checked locking gives one SimpleCache per process. Media3 rejects a second
            // SimpleCache on the same folder, so the cache lives in the companion and is shared by
            // all managers.
            return mediaCache ?: synchronized(this) {
                mediaCache ?: SimpleCache(
                    File(context.cacheDir, "media-cache"),
                    LeastRecentlyUsedCacheEvictor(MEDIA_CACHE_MAX_BYTES),
                    StandaloneDatabaseProvider(context)
                ).also { mediaCache = it }
            }
        }
    }

    private var livePlayer: ExoPlayer? = null
    private var vodPlayer: ExoPlayer? = null

    private var activeIsLive: Boolean = true
    private val activePlayer: ExoPlayer?
        get() = if (activeIsLive) livePlayer else vodPlayer

    var currentUrl: String? = null
        private set

    // Audio-integrity watchdog: after a live stream starts playing, checks
    // whether its audio decoder ever renders a sample.
    private val audioCheckHandler = Handler(Looper.getMainLooper())
    private var audioCheckRunnable: Runnable? = null
    private var audioCheckToken = 0

    // Tracks whether audio actually renders and which decoder handles it.
    private val audioListener = object : AnalyticsListener {
        override fun onAudioPositionAdvancing(eventTime: EventTime, playoutStartSystemTimeMs: Long) {
            audioAdvanced = true
            PlaybackTelemetry.setAudioAdvanced(true)
        }

        override fun onAudioDecoderInitialized(
            eventTime: EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            PlaybackTelemetry.setAudioDecoderName(decoderName)
        }
    }

    // Set true once the audio position starts advancing; reset for each new
    // stream and on stop/release.
    private var audioAdvanced = false

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {
                    PlaybackTelemetry.onBuffering()
                    _uiState.value = _uiState.value.copy(isBuffering = true)
                }
                Player.STATE_READY -> {
                    PlaybackTelemetry.onReady()
                    _uiState.value = _uiState.value.copy(isBuffering = false)
                    // Live and VOD both verify the stream's audio once
                    // actually playing (HLS attempts are live-only).
                    checkAudioPresent()
                    captureAudioDiag()
                    // Audio-integrity watchdog — live streams only.
                    if (activeIsLive) scheduleAudioRenderCheck()
                }
                else -> _uiState.value = _uiState.value.copy(isBuffering = false)
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            checkAudioPresent(tracks)
            captureAudioDiag(tracks)
        }

        private fun checkAudioPresent(tracks: Tracks? = null) {
            // Nothing is checked unless an HLS attempt still has a fallback.
            if (hlsFallbackUrl == null) return   // no fallback pending
            val player = activePlayer ?: return
            // onTracksChanged can fire before playback is ready. The check waits for STATE_READY.
            if (player.playbackState != Player.STATE_READY) return  // wait for real playback
            val current = tracks ?: player.currentTracks
            val hasAudio = current.groups.any {
                it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.isSupported
            }
            if (!hasAudio) tryHlsFallback()
        }

        /**
         * After 4 seconds of real playback, check whether the audio decoder
         * has advanced at all. If it hasn't and a fallback URL is ready,
         * switch to it automatically; otherwise record a silent play.
         */
        private fun scheduleAudioRenderCheck() {
            audioCheckRunnable?.let { audioCheckHandler.removeCallbacks(it) }
            // Bumping the token invalidates any runnable already posted, even one that
            // removeCallbacks missed.
            audioCheckToken++
            val token = audioCheckToken
            val scheduledUrl = actualUrl
            // Captured by the runnable and shared across its reposts, so a not-ready stream gets
            // two checks 4s apart at most.
            var rescheduled = false  // ensures we only ever reschedule once, never loop

            // Declared before assignment so the runnable can repost itself.
            lateinit var runnable: Runnable
            runnable = Runnable {
                // Stale-token guard: a newer check, a new channel or a
                // stop/release has already superseded this one.
                if (token != audioCheckToken) return@Runnable
                val player = activePlayer ?: return@Runnable
                // isPlaying is also false while paused, so a paused stream is treated as not
                // ready.
                val ready = player.playbackState == Player.STATE_READY && player.isPlaying
                if (!ready) {
                    // Not ready/playing yet — check once more after another
                    // 4 seconds, then give up for good (never loop forever).
                    if (!rescheduled) {
                        rescheduled = true
                        audioCheckHandler.postDelayed(runnable, 4000L)
                    }
                    return@Runnable
                }
                // Same-stream guard: if the URL being played changed, let the
                // new stream decide.
                if (actualUrl != scheduledUrl) return@Runnable

                captureAudioDiag()
                // Set by audioListener when the audio position starts advancing.
                if (audioAdvanced) return@Runnable  // audio rendering fine

                // Video rendering but audio never advances.
                if (hlsFallbackUrl != null) tryHlsFallback()
                else PlaybackTelemetry.onSilentPlay()
            }
            audioCheckRunnable = runnable
            audioCheckHandler.postDelayed(runnable, 4000L)
        }

        /**
         * Swaps the current live stream from its .m3u8 attempt to the
         * fallback URL. Called at most once per channel (hlsFallbackUrl is
         * nulled first) so a failing fallback can never cause a retry loop.
         */
        private fun tryHlsFallback() {
            val fallback = hlsFallbackUrl ?: return
            // Nulled before anything else. An error raised by the fallback itself then reaches
            // onPlayerError with no fallback pending and is shown as an error instead of retried.
            hlsFallbackUrl = null          // never retry the fallback
            hlsUnavailable = true          // remember per session: this device can't play HLS
            PlaybackTelemetry.onHlsFallback()
            audioAdvanced = false          // reset for the fallback attempt
            try {
                val player = activePlayer ?: return
                actualUrl = fallback
                player.setMediaItem(MediaItem.fromUri(fallback))
                player.prepare()
                player.playWhenReady = true
                // The whole state is replaced, which clears any earlier error.
                _uiState.value = PlayerUiState(isBuffering = true)
            } catch (e: Exception) {
                PlaybackTelemetry.onError()
                _uiState.value = PlayerUiState(error = "Could not play this stream. Please try another channel.")
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val fallback = hlsFallbackUrl
            if (fallback != null) {
                // Codes outside these ranges (6000 and up) skip the fallback and go straight to the
                // error.
                val isFallbackError =
                    error.errorCode in 1000..1999 ||   // miscellaneous errors (incl. behind-live-window)
                    error.errorCode in 2000..2999 ||   // input/output errors
                    error.errorCode in 3000..4999 ||   // parsing and decoding errors
                    error.errorCode in 5000..5999      // audio track errors
                if (isFallbackError) {
                    tryHlsFallback()
                    return
                }
            }
            PlaybackTelemetry.onError()
            _uiState.value = PlayerUiState(
                error = "Could not play this stream. Please try another channel."
            )
        }
    }

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    fun playerFor(
        context: Context, url: String,
        isLive: Boolean, hlsFirst: Boolean = false,
    ): ExoPlayer? {
        // Make sure telemetry is initialised before any play session starts.
        PlaybackTelemetry.init(context.applicationContext)
        if (url.isBlank()) {
            _uiState.value = PlayerUiState(error = "Could not play this stream.")
            return null
        }

        val current = activePlayer
        // Same URL and same live/VOD kind reuses the running player without reloading, unless it
        // failed: then it is prepared again.
        if (current != null && currentUrl == url && activeIsLive == isLive && current.playerError == null) {
            return current
        }

        PlaybackTelemetry.endPlay()
        val player: ExoPlayer
        // Same kind reuses the instance. A kind switch releases the active slot first, so at most
        // one player exists at a time. On the first call both slots are null and releaseSlot does
        // nothing.
        if (activeIsLive == isLive && current != null) {
            player = current
        } else {
            releaseSlot(activeIsLive)
            activeIsLive = isLive
            player = buildPlayer(context, isLive)
                ?: run {
                    _uiState.value = PlayerUiState(error = "Could not play this stream.")
                    return null
                }
            if (isLive) livePlayer = player else vodPlayer = player
        }

        // For example, with hlsFirst on a live ".../123.ts", this plays ".../123.m3u8" and keeps
        // ".../123.ts" as the fallback.
        val (playUrl, fallbackUrl) = hlsAttempt(url, isLive, hlsFirst)
        hlsFallbackUrl = fallbackUrl
        actualUrl = playUrl
        audioAdvanced = false
        // Any pending runnable is left posted. It fires, sees the new token and returns.
        audioCheckToken++  // invalidate any stale pending check from a previous channel
        // Clear the decoder name so captureAudioDiag() never carries a stale
        // value from the previous channel; onAudioDecoderInitialized sets the
        // real name for this channel.
        PlaybackTelemetry.setAudioDecoderName(null)

        try {
            player.setMediaItem(MediaItem.fromUri(playUrl))
            player.prepare()
            player.playWhenReady = true
            _uiState.value = PlayerUiState(isBuffering = true)
            // currentUrl keeps the caller's URL, while actualUrl may hold the .m3u8 twin. It is
            // set only after prepare succeeds.
            currentUrl = url
            PlaybackTelemetry.beginPlay(isLive)
            return player
        } catch (e: Exception) {
            _uiState.value = PlayerUiState(error = "Could not play this stream.")
            return null
        }
    }

    /**
     * For live .ts channels with hlsFirst set, plays the .m3u8 twin first and
     * keeps the original .ts URL as the fallback, unless HLS has already
     * failed this session (hlsUnavailable). Otherwise the URL plays as given
     * with no fallback.
     */
    private fun hlsAttempt(url: String, isLive: Boolean, hlsFirst: Boolean): Pair<String, String?> {
        if (hlsFirst && isLive && !hlsUnavailable &&
            url.lowercase().endsWith(".ts")) {
            // The ".ts" check is case-insensitive and dropLast(3) removes exactly those three
            // characters, so ".TS" becomes ".m3u8" too.
            val m3u8 = url.dropLast(3) + ".m3u8"
            return m3u8 to url  // failure falls back to the original .ts
        }
        return url to null
    }

    private var hlsUnavailable = false
    private var hlsFallbackUrl: String? = null
    private var actualUrl: String? = null   // actual URL passed to setMediaItem (not original channel URL)

    private fun captureAudioDiag(tracks: Tracks? = null) {
        try {
            val player = activePlayer ?: return
            val all = (tracks ?: player.currentTracks).groups
            val audioGroups = all.filter { it.type == C.TRACK_TYPE_AUDIO }
            val gi = audioGroups.firstOrNull { it.isSelected } ?: audioGroups.firstOrNull()
            val fmt: Format? = gi?.let { g ->
                if (g.length == 0) return@let null
                // If no track in the group is selected, the first track's format is reported.
                val ti = (0 until g.length).firstOrNull { g.isTrackSelected(it) } ?: 0
                g.getTrackFormat(ti)
            }
            // Stream id is the URL's file name when it is all digits; the
            // format comes from the URL's extension.
            val name = (actualUrl ?: currentUrl ?: "").substringAfterLast("/").substringBefore(".")
            val streamId = if (name.isNotEmpty() && name.all { it.isDigit() }) name else ""
            val u = (actualUrl ?: currentUrl ?: "").lowercase()
            val formatDetected = when {
                u.endsWith(".m3u8") -> "HLS (.m3u8)"
                u.endsWith(".ts")   -> "TS (.ts)"
                else                -> ""
            }
            PlaybackTelemetry.setAudioDiag(AudioDiag(
                streamId         = streamId,
                formatDetected   = formatDetected,
                mime             = fmt?.sampleMimeType,
                codec            = fmt?.codecs,
                channels         = fmt?.channelCount?.takeIf { it > 0 },
                sampleRateHz     = fmt?.sampleRate?.takeIf { it > 0 },
                trackCount       = audioGroups.size,
                // Total audio variants is the sum of every audio group's
                // length, not the group count.
                variantCount     = audioGroups.sumOf { it.length },
                trackSelected    = gi?.isSelected == true,
                trackSupported   = gi?.isSupported == true,
                audioAdvanced    = audioAdvanced,
                ffmpegAvailable  = try { FfmpegLibrary.isAvailable() } catch (e: Exception) { false },
                audioDecoderName = PlaybackTelemetry.audioDiag.value?.audioDecoderName
            ))
        } catch (_: Exception) { /* ignore */ }
    }

    private fun buildPlayer(context: Context, isLive: Boolean): ExoPlayer? {
        return try {
            val appContext = context.applicationContext

            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
                .setConnectTimeoutMs(8_000).setReadTimeoutMs(8_000)
                .setAllowCrossProtocolRedirects(true)

            val dataSourceFactory = if (isLive) {
                // Only VOD reads and writes the shared disk cache.
                httpFactory  // live streams never cached
            } else {
                CacheDataSource.Factory()
                    .setCache(getMediaCache(appContext))
                    .setUpstreamDataSourceFactory(httpFactory)
            }

            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(BackoffRetryPolicy())

            val bandwidthMeter = DefaultBandwidthMeter.Builder(appContext)
                .setInitialBitrateEstimate(1_500_000L).build()

            val trackSelector = DefaultTrackSelector(appContext)
            val dm = appContext.resources.displayMetrics

            trackSelector.setParameters(
                DefaultTrackSelector.Parameters.Builder(appContext)
                    .setMaxVideoSize(dm.widthPixels, dm.heightPixels)
                    .build()
            )

            val loadControl = if (isLive) {
                // Live: small buffers for a quick start, no back buffer.
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(10_000, 20_000, 1_000, 2_000)  // min 10s, max 20s, play-delay 1s, rebuffer-resume 2s
                    .setBackBuffer(0, false).build()
            } else {
                // Standard VOD/replay buffer with a 30s back buffer.
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 30_000, 1_500, 3_000)
                    .setBackBuffer(30_000, false).build()
            }

            val renderersFactory = DefaultRenderersFactory(appContext)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            ExoPlayer.Builder(appContext, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .setLoadControl(loadControl)
                .build()
                .also { p ->
                    p.addListener(listener)
                    // Both listeners go on every built player, and releaseSlot removes only the
                    // Player.Listener.
                    p.addAnalyticsListener(audioListener)
                }
        } catch (e: Exception) { null }
    }

    fun stopActive() {
        // Only a play that was started is ended.
        if (currentUrl != null) PlaybackTelemetry.endPlay()
        audioCheckRunnable?.let { audioCheckHandler.removeCallbacks(it) }
        audioCheckRunnable = null
        audioCheckToken++
        audioAdvanced = false
        // stop() keeps both players for reuse by playerFor, while release() frees them.
        try { livePlayer?.stop() } catch (_: Exception) {}
        try { vodPlayer?.stop() } catch (_: Exception) {}
        currentUrl = null; actualUrl = null; hlsFallbackUrl = null
        _uiState.value = PlayerUiState()  // clear buffering + error
    }

    fun release() {
        PlaybackTelemetry.endPlay()
        audioCheckRunnable?.let { audioCheckHandler.removeCallbacks(it) }
        audioCheckRunnable = null
        audioCheckToken++
        audioAdvanced = false
        // Both slots are released, whichever one is active.
        releaseSlot(true); releaseSlot(false)
        currentUrl = null; actualUrl = null; hlsFallbackUrl = null
    }

    private fun releaseSlot(wasLive: Boolean) {
        val p = if (wasLive) livePlayer else vodPlayer
        // Detached before release so a closing player cannot push state into the shared listener.
        try { p?.removeListener(listener) } catch (_: Exception) {}
        try { p?.release() } catch (_: Exception) {}
        if (wasLive) livePlayer = null else vodPlayer = null
    }
}
