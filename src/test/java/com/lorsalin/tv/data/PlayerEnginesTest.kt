/*
 * Plays locally served media through the four player managers and through the live and VOD Compose
 * screens under Robolectric. A TestServer serves one generated 20-second WAV under .ts and .mp4
 * paths; unrouted paths give 404 and so act as failing streams. PlayerSettings chooses the engine
 * each screen uses. waitFor advances the main looper so engine callbacks reach uiState and
 * PlaybackTelemetry. Telemetry is shared, so tests that count on it clear its history first.
 * tearDown releases every manager before the server closes.
 */
package com.lorsalin.tv.data

import android.app.Application
import android.os.Looper
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.ui.LiveTvPlayerScreen
import com.lorsalin.tv.ui.VodPlayerScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.videolan.libvlc.MediaPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** A mono 16-bit 8 kHz WAV of [seconds] of a quiet tone. */
internal fun wav(seconds: Int): ByteArray {
    // At 8000 samples per second, 20 seconds is 160000 samples.
    val samples = 8000 * seconds
    // A 44-byte header followed by 2 bytes per sample.
    val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the file size minus 8: the 36 remaining header bytes plus the data bytes.
    b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
    // The fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2),
    // block align 2, 16 bits.
    b.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(samples * 2)
    // The sign flips every 20 samples, giving a 40-sample period: a 200 Hz square wave at ±800.
    repeat(samples) { b.putShort((if (it / 20 % 2 == 0) 800 else -800).toShort()) }
    return b.array()
}

/** Runs the main looper (and so the engines' reports) in small steps until [cond] holds. */
internal fun waitFor(what: String, cond: () -> Boolean) {
    // Real time, not looper time, bounds the wait, because engines also work on their own threads.
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        if (cond()) return
        // Each step advances 20 ms of looper time; the short sleep gives the other threads real
        // time to progress between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The four engines on streams from a local server, live and VOD screens with real ExoPlayer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerEnginesTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clip = wav(20)
    /**
     * The same clip is served whatever the extension, and no .m3u8 path is routed, so HLS requests
     * get 404.
     */
    private val server = TestServer().start().apply {
        for (id in 1..3) route("/live/$id.ts") { TestServer.Reply(clip, type = "video/mp2t") }
        route("/movie/7.mp4") { TestServer.Reply(clip, type = "video/mp4") }
    }
    private val exo = SharedPlayerManager()
    private val vlc = VlcPlayerManager()
    private val mpv = MpvPlayerManager()
    private val sys = SysPlayerManager()

    @After fun tearDown() {
        exo.release(); vlc.release(); mpv.release(); sys.release()
        server.close()
    }

    /**
     * Runs the suspending PlayerSettings setters to completion before the test goes on.
     */
    private fun settings(block: suspend () -> Unit) = runBlocking { block() }

    @Test fun livePlayerTriesHlsTwinFallsBackToTsAndKeepsPlayingAfterBack() {
        // Live on ExoPlayer with HLS preferred, so the screen asks for the .m3u8 twin of the .ts
        // URL first.
        settings { PlayerSettings.setLiveEngine(app, "exo"); PlayerSettings.setLiveStreamType(app, "hls") }
        PlaybackTelemetry.clearHistory()
        val url = server.url + "live/1.ts"
        var shown by mutableStateOf(true)
        var backs = 0
        compose.setContent {
            if (shown) LiveTvPlayerScreen(url, "News One", exo, vlc, mpv, sys, onBack = { backs++ })
        }
        // The screen picks its engine once the settings emit, which can be after setContent's idle.
        compose.waitUntil(20_000) { exo.currentUrl != null }
        compose.onNodeWithText("News One").assertExists()
        waitFor("the .ts fallback to play") { "/live/1.ts" in server.requests && exo.uiState.value.isBuffering.not() }
        // The .m3u8 twin (404 here) is asked once, then the .ts once.
        assertEquals(listOf("/live/1.m3u8", "/live/1.ts"), server.requests.toList())
        assertNull(exo.uiState.value.error)
        // ExoPlayer's audio diagnostics describe the stream now playing.
        val diag = PlaybackTelemetry.audioDiag.value!!
        // The stream id is the file name without extension, and the WAV's PCM shows as one
        // audio/raw track.
        assertEquals(listOf("1", "TS (.ts)", "audio/raw", 1), listOf(diag.streamId, diag.formatDetected, diag.mime, diag.trackCount))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, backs)
        // Leaving the screen only unbinds the view: the stream plays on for Live TV.
        shown = false
        compose.waitForIdle()
        // Fetched for the same URL and live flags, the player is still set to play and not idle
        // after the screen has gone.
        val player = exo.playerFor(app, url, isLive = true, hlsFirst = true)!!
        assertTrue(player.playWhenReady)
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(url, exo.currentUrl)
        exo.stopActive()
        // The failed .m3u8 attempt is counted as one HLS fallback.
        assertEquals(1, PlaybackTelemetry.summary.value.hlsFallbacks)
    }

    @Test fun vodPlayerSeeksByRemotePausesAndCyclesAspect() {
        // VOD is set to VLC, but engineKind "series" makes the screen use the series engine,
        // ExoPlayer.
        settings { PlayerSettings.setVodEngine(app, "vlc"); PlayerSettings.setSeriesEngine(app, "exo") }
        compose.setContent {
            VodPlayerScreen(server.url + "movie/7.mp4", "Episode 1", exo, vlc, mpv, sys, onBack = {}, engineKind = "series")
        }
        compose.waitUntil(20_000) { exo.currentUrl != null }
        waitFor("the episode on ExoPlayer") { exo.currentUrl != null && !exo.uiState.value.isBuffering }
        // "/ 0:20" is the 20-second clip's duration as the screen shows it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("/ 0:20", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val player = exo.playerFor(app, server.url + "movie/7.mp4", isLive = false)!!
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionRight) }
        // Two presses: a preview 20 s on (clamped to the end), shown with its delta before the seek.
        compose.onNodeWithText("(+0:", substring = true).assertExists()
        // 1.5 s of virtual time lets the previewed seek be applied to the player.
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForIdle()
        // At least 19 s: the 20 s jump from near the start is clamped to the clip's end.
        assertTrue(player.currentPosition >= 19_000)
        // Centre toggles pause, so playWhenReady turns false.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionCenter) }
        assertFalse(player.playWhenReady)
        // Menu cycles the aspect mode, and the next mode after the default is Fill.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Menu) }
        compose.onNodeWithText("Aspect: Fill").assertExists()
    }

    @Test fun vlcReportsPlayingEndAndFailure() {
        PlaybackTelemetry.clearHistory()
        val url = server.url + "movie/7.mp4"
        // play returns true and starts in the buffering state before VLC reports anything.
        assertTrue(vlc.play(app, url, false, SurfaceView(app)))
        assertTrue(vlc.uiState.value.isBuffering)
        waitFor("VLC playing") { vlc.isPlayingUrl(url) }
        assertEquals(PlayerUiState(false, null), vlc.uiState.value)
        // A rebuffer the engine reports in steps is one stall, and its full buffer ends the loading.
        val engine = VlcPlayerManager::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(vlc)
        // Reaches VLC's registered event listener by reflection, so buffering events can be sent
        // straight to the manager.
        val events = MediaPlayer::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(engine) as MediaPlayer.EventListener
        // Buffering at 20, 60 and then 100 percent must count as one stall, and 100 percent clears
        // isBuffering.
        for (percent in listOf(20f, 60f, 100f)) events.onEvent(MediaPlayer.Event(MediaPlayer.Event.Buffering, percent))
        assertFalse(vlc.uiState.value.isBuffering)
        // The stand-in reads the file through; the end makes the URL inactive.
        waitFor("VLC end") { !vlc.isActiveUrl(url) }
        // movie/8.mp4 is not routed, so the server's 404 makes VLC report an error.
        vlc.play(app, server.url + "movie/8.mp4", false, SurfaceView(app))
        waitFor("VLC error") { vlc.uiState.value.error != null }
        vlc.stop()
        // Both plays are counted, including the failed one, along with its single error and the
        // single stall from the buffering events.
        assertEquals(2, PlaybackTelemetry.summary.value.vlcPlays)
        assertEquals(1, PlaybackTelemetry.summary.value.errors)
        assertEquals(1, PlaybackTelemetry.summary.value.totalStalls)
    }

    @Test fun mpvPlaysAndTreatsAnEndedLiveStreamAsAnError() {
        val live = server.url + "live/2.ts"
        assertTrue(mpv.play(app, live, true, SurfaceView(app)))
        waitFor("mpv playing") { mpv.isPlayingUrl(live) }
        assertFalse(mpv.uiState.value.isBuffering)
        // The live clip runs out after 20 seconds, and mpv reports the end of a live stream as an
        // error.
        waitFor("mpv end") { mpv.uiState.value.error != null }
        assertFalse(mpv.isActiveUrl(live))
        // A VOD end is no error; an unreachable file ends with one only when live.
        val vod = server.url + "movie/7.mp4"
        mpv.play(app, vod, false, SurfaceView(app))
        waitFor("mpv VOD end") { !mpv.isActiveUrl(vod) }
        assertNull(mpv.uiState.value.error)
        // Nothing listens on port 1, so the live open fails and sets an error.
        mpv.play(app, "http://127.0.0.1:1/live/9.ts", true, SurfaceView(app))
        waitFor("mpv unreachable") { mpv.uiState.value.error != null }

        // A live file that another replaces, or that stop() ends, shows no error; the replaced
        // file's view keeps no surface callback.
        for (id in 4..5) server.route("/live/$id.ts") { Thread.sleep(1_000); TestServer.Reply(clip) }
        val first = SurfaceView(app)
        mpv.play(app, server.url + "live/4.ts", true, first)
        mpv.play(app, server.url + "live/5.ts", true, SurfaceView(app))
        // Lets the posted callbacks of the replaced and new playback run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mpv.isActiveUrl(server.url + "live/5.ts"))
        // The first view's surface holder has no callbacks left, so the replaced playback cannot
        // draw into it.
        assertTrue(shadowOf(first).fakeSurfaceHolder.callbacks.isEmpty())
        mpv.stop()
        shadowOf(Looper.getMainLooper()).idle()
        // After stop, the state is back to not buffering with no error.
        assertEquals(PlayerUiState(false, null), mpv.uiState.value)
    }

    @Test fun systemPlayerPlaysSeeksPausesAndReportsErrors() {
        PlaybackTelemetry.clearHistory()
        val url = server.url + "movie/7.mp4"
        val bad = server.url + "movie/9.mp4"
        // Robolectric's media player reports a 60-second duration for this source and prepares
        // after a 100 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 100))
        // Setting the bad source throws, which the manager should turn into a failed play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), java.io.IOException("unreachable"))
        assertTrue(sys.play(app, url, false, SurfaceView(app)))
        assertTrue(sys.uiState.value.isBuffering)
        waitFor("sys prepared") { sys.isPlayingUrl(url) }
        assertFalse(sys.uiState.value.isBuffering)
        // The duration comes from the registered media info, not from the 20-second clip.
        assertEquals(60_000, sys.durationMs())
        sys.seekTo(30_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sys.currentPositionMs() >= 30_000)
        sys.pause()
        assertFalse(sys.isPlayingUrl(url))
        // play returns false for the failing source and sets an error.
        assertFalse(sys.play(app, bad, false, SurfaceView(app)))
        assertNotNull(sys.uiState.value.error)
        sys.stop()
        // stop clears the earlier error.
        assertNull(sys.uiState.value.error)
        // Only one play is counted: the failing source adds nothing.
        assertEquals(1, PlaybackTelemetry.summary.value.sysPlays)
    }
}
