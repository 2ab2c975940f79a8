package com.lorsalin.tv

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.PlaybackTelemetry
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.VodItem
import com.lorsalin.tv.data.wav
import com.lorsalin.tv.ui.ContentUiState
import com.lorsalin.tv.ui.ContentViewModel
import com.lorsalin.tv.ui.liveContent
import com.lorsalin.tv.ui.privateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Behind activation (set by the test): leaving the live player keeps the stream for Live TV,
 * leaving Live TV stops it, pausing the app stops and releases the engines, and resuming it plays
 * the shown stream again.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerLifecycleTest {
    private val server = TestServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { server.start().asPanel() }
        override fun after() = server.close()
    }).around(rule)

    private fun open(tile: String) = rule.onAllNodes(hasText(tile) and hasClickAction()).onFirst().performClick()
    private fun openLiveTv() = open("Live TV")

    /** Behind activation with [content] as the playlist, past the intro. */
    private fun activate(content: LoadedContent) {
        val owner = ViewModelProvider(rule.activity)
        privateFlow<ActivationUiState>(owner[ActivationViewModel::class.java], "_uiState").update { it.copy(status = "active") }
        privateFlow<ContentUiState>(owner[ContentViewModel::class.java], "_state").value = ContentUiState(loaded = true, content = content)
        rule.mainClock.advanceTimeBy(2_000)
    }
    private fun endedPlays() = PlaybackTelemetry.summary.value.plays
    private fun asked(path: String) = server.requests.count { it == path }
    private fun buffering() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()
    private fun pauseAndResume() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** Waits until [path] has been asked for more than [times] times and the engine's state shows it playing. */
    private fun waitPlaying(path: String, times: Int) = rule.waitUntil(30_000) { asked(path) > times && !buffering() }

    private fun playsAgainAfterPause(path: String) {
        val times = asked(path)
        pauseAndResume()
        waitPlaying(path, times)
    }

    /** The VOD player's position in seconds, read from its time line ("0:07 / 1:00"); -1 while it knows no duration or shows a seek preview. */
    private fun vodSeconds() = rule.onAllNodes(hasText(" / 1:00", substring = true)).fetchSemanticsNodes().firstOrNull()
        ?.config?.get(SemanticsProperties.Text)?.joinToString()?.takeUnless { "(" in it }?.substringBefore(" ")?.split(":")
        ?.let { it[0].toInt() * 60 + it[1].toInt() } ?: -1

    @Test fun playbackStopsOnlyWhereMainActivityContentSays() {
        runBlocking {
            PlayerSettings.setLiveEngine(rule.activity, "exo")
            PlayerSettings.setLiveStreamType(rule.activity, "ts")
        }
        activate(liveContent(server))
        PlaybackTelemetry.clearHistory()
        openLiveTv()
        rule.waitUntil(30_000) { "/live/101.ts" in server.requests }
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        back()
        rule.waitForIdle()
        assertEquals(0, endedPlays())
        back() // Live TV to Home
        rule.waitForIdle()
        assertEquals(1, endedPlays())
        openLiveTv()
        rule.waitForIdle()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(2, endedPlays())
    }

    @Test fun playersPlayTheirStreamAgainAfterThePauseAndResume() {
        val movie = "/movie/7.mp4"
        server.route(movie) { TestServer.Reply(wav(60), type = "video/mp4") }
        activate(liveContent(server).copy(vodItems = listOf(VodItem("7", "Test Movie", server.url + movie.drop(1), "1", "Action"))))
        val live = "/live/101.ts"
        // ExoPlayer, then a SurfaceView engine.
        for (engine in listOf("exo", "vlc")) {
            runBlocking {
                PlayerSettings.setLiveEngine(rule.activity, engine)
                PlayerSettings.setLiveStreamType(rule.activity, "ts")
                PlayerSettings.setVodEngine(rule.activity, engine)
            }
            var times = asked(live)
            openLiveTv()
            waitPlaying(live, times)
            playsAgainAfterPause(live) // the preview
            rule.onNodeWithContentDescription("Fullscreen").performClick()
            playsAgainAfterPause(live) // the full-screen player
            back(); back()

            times = asked(movie)
            open("Movies")
            rule.onNodeWithText("Test Movie").performClick()
            waitPlaying(movie, times)
            // ExoPlayer reads the movie again from its cache, so only its state shows it playing.
            if (engine == "exo") { pauseAndResume(); rule.waitUntil(30_000) { !buffering() } } else playsAgainAfterPause(movie)
            back(); back()
        }
        // The system player knows the movie's length: after the resume it goes back to where it stood.
        runBlocking { PlayerSettings.setVodEngine(rule.activity, "sys") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + movie.drop(1)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        open("Movies")
        rule.onNodeWithText("Test Movie").performClick()
        rule.waitUntil(30_000) { vodSeconds() >= 0 }
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitUntil(30_000) { vodSeconds() >= 10 }
        val stood = vodSeconds()
        pauseAndResume()
        rule.waitUntil(30_000) { vodSeconds() < 0 } // the engine starts the movie again
        rule.waitUntil(30_000) { vodSeconds() >= stood }
    }
}
