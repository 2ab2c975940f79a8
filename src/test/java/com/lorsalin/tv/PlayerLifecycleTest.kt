package com.lorsalin.tv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.lorsalin.tv.data.PlaybackTelemetry
import com.lorsalin.tv.data.PlayerSettings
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

/**
 * Behind activation (set by the test): leaving the live player keeps the stream for Live TV,
 * leaving Live TV stops it, and pausing the app stops and releases the engines.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerLifecycleTest {
    private val server = TestServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { server.start().asPanel() }
        override fun after() = server.close()
    }).around(rule)

    private fun openLiveTv() = rule.onAllNodes(hasText("Live TV") and hasClickAction()).onFirst().performClick()
    private fun endedPlays() = PlaybackTelemetry.summary.value.plays

    @Test fun playbackStopsOnlyWhereMainActivityContentSays() {
        runBlocking {
            PlayerSettings.setLiveEngine(rule.activity, "exo")
            PlayerSettings.setLiveStreamType(rule.activity, "ts")
        }
        val owner = ViewModelProvider(rule.activity)
        privateFlow<ActivationUiState>(owner[ActivationViewModel::class.java], "_uiState").update { it.copy(status = "active") }
        privateFlow<ContentUiState>(owner[ContentViewModel::class.java], "_state").value =
            ContentUiState(loaded = true, content = liveContent(server))
        rule.mainClock.advanceTimeBy(2_000)
        PlaybackTelemetry.clearHistory()
        openLiveTv()
        rule.waitUntil(30_000) { "/live/101.ts" in server.requests }
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        assertEquals(0, endedPlays())
        rule.activity.onBackPressedDispatcher.onBackPressed() // Live TV to Home
        rule.waitForIdle()
        assertEquals(1, endedPlays())
        openLiveTv()
        rule.waitForIdle()
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(2, endedPlays())
    }
}
