package com.lorsalin.tv.data

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.ui.engineForKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

/** The rules playback rests on: HLS-first and its one fallback, retry delays, telemetry, engines. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clip = wav(2)
    private val server = TestServer().start().apply {
        for (id in 1..2) route("/live/$id.ts") { TestServer.Reply(clip, type = "video/mp2t") }
        route("/live/5.m3u8") { TestServer.Reply("<html>offline</html>".toByteArray(), type = "text/html") }
    }
    private val managers = mutableListOf<SharedPlayerManager>()

    @After fun tearDown() {
        managers.forEach { it.release() }
        server.close()
    }

    private fun live(id: Int) = server.url + "live/$id.ts"
    private fun asked(id: Int) = server.requests.filter { it.startsWith("/live/$id.") }

    private fun play(id: Int): SharedPlayerManager {
        val m = managers.lastOrNull() ?: SharedPlayerManager().also { managers += it }
        m.playerFor(app, live(id), isLive = true, hlsFirst = true)
        waitFor("live $id to settle") { !m.uiState.value.isBuffering || m.uiState.value.error != null }
        return m
    }

    @Test fun hlsFirstFallsBackOnceAndAFailedStreamPlaysAgain() {
        // A 404 on the twin (2004, an I/O code) falls back to the .ts, and the session then
        // skips HLS for the next channel.
        val m = play(1)
        assertEquals(listOf("/live/1.m3u8", "/live/1.ts"), asked(1))
        assertNull(m.uiState.value.error)
        play(2)
        assertEquals(listOf("/live/2.ts"), asked(2))

        // A playlist that isn't one (3002, a parsing code) falls back to the .ts as well.
        managers += SharedPlayerManager()
        play(5)
        assertEquals(listOf("/live/5.m3u8", "/live/5.ts"), asked(5))

        // When the .ts fails too, it is tried once and the error is shown; choosing it again retries.
        managers += SharedPlayerManager()
        val gone = play(4)
        assertEquals(listOf("/live/4.m3u8", "/live/4.ts"), asked(4))
        assertEquals("Could not play this stream. Please try another channel.", gone.uiState.value.error)
        play(4)
        assertEquals(listOf("/live/4.m3u8", "/live/4.ts", "/live/4.ts"), asked(4))
    }

    @Test fun retryPolicyBacksOffAndGivesUpOnClientErrors() {
        val policy = BackoffRetryPolicy()
        fun delay(e: IOException, count: Int) = policy.getRetryDelayMsFor(
            LoadErrorHandlingPolicy.LoadErrorInfo(
                LoadEventInfo(0, DataSpec(Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count
            )
        )
        fun http(code: Int) = HttpDataSource.InvalidResponseCodeException(
            code, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0)
        )
        assertEquals(listOf(1000L, 2000L, 4000L, 4000L), (1..4).map { delay(IOException("reset"), it) })
        assertEquals(2000L, delay(http(503), 2))
        assertEquals(C.TIME_UNSET, delay(http(404), 1))
        assertEquals(C.TIME_UNSET, delay(http(403), 3))
        // What the default policy holds fatal stays fatal.
        assertEquals(C.TIME_UNSET, delay(ParserException.createForMalformedContainer("bad", null), 1))
    }

    @Test fun telemetryCountsStallsAfterTheFirstFrameAndKeepsTheLast50() {
        val t = PlaybackTelemetry
        t.init(app)
        t.clearHistory()
        t.beginPlay(isLive = true)
        t.onBuffering() // the start's own buffering is no stall
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        t.onReady()
        t.onBuffering()
        t.onBuffering()
        t.onHlsFallback()
        t.beginPlay(isLive = false, engine = "mpv") // ends the live play
        t.onError()
        t.onSilentPlay()
        t.endPlay()
        t.endPlay() // nothing left to record
        assertEquals(
            TelemetrySummary(
                plays = 2, avgStartMs = 300, totalStalls = 2, errors = 1, hlsFallbacks = 1, silentPlays = 1,
                mpvPlays = 1, lastType = "vod", lastStartMs = null, lastStalls = 0
            ),
            t.summary.value
        )
        repeat(50) {
            t.beginPlay(isLive = true, engine = "vlc")
            t.onReady()
            t.endPlay()
        }
        // The two oldest plays are evicted with their stalls, errors and fallbacks.
        val s = t.summary.value
        assertEquals(listOf(50, 50, 0, 0, 0), listOf(s.plays, s.vlcPlays, s.totalStalls, s.errors, s.hlsFallbacks))
        assertEquals(0L, s.avgStartMs)
        t.clearHistory()
        assertEquals(TelemetrySummary(), t.summary.value)
    }

    @Test fun engineFollowsTheKindOfContent() {
        val s = PlayerSettingsState(liveEngine = "mpv", vodEngine = "vlc", seriesEngine = "sys")
        assertEquals("sys", engineForKind(s, "series"))
        assertEquals("vlc", engineForKind(s, "vod"))
    }
}
