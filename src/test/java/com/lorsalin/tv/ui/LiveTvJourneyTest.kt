/*
 * The outer rule starts the server before the activity rule launches MainActivity, and closes it
 * after the activity is gone. The test sets activation to "active" and loads content by writing
 * the activity's view models' private flows. It then opens Live TV from Home, picks a category and
 * a channel, and leaves and returns to check that the selection is kept. Finally it goes to
 * fullscreen and comes back with the system back action.
 */
package com.lorsalin.tv.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lorsalin.tv.ActivationUiState
import com.lorsalin.tv.ActivationViewModel
import com.lorsalin.tv.MainActivity
import com.lorsalin.tv.TestServer
import kotlinx.coroutines.flow.update
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Live TV as MainActivity joins it: behind activation (set by the test), reached from Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LiveTvJourneyTest {
    /**
     * Not started here. The outer rule starts it.
     */
    private val server = TestServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { server.start().asPanel() }
        override fun after() = server.close()
    }).around(rule)

    /**
     * `row` matches a clickable list entry. `shown` matches the same text on a node with no click
     * action, so it never matches the list entry itself.
     */
    private fun row(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun shown(text: String) = rule.onNode(hasText(text) and !hasClickAction())
    /** The players show once the player settings are read. */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * More than one clickable node can read "Live TV", so the first one is used.
     */
    private fun openLiveTv() = rule.onAllNodes(hasText("Live TV") and hasClickAction()).onFirst().performClick()

    @Test fun browseKeepsTheSelectionAcrossVisitsAndOpensFullscreen() {
        resetLiveSettings(rule.activity.application)
        val owner = ViewModelProvider(rule.activity)
        // `update` with `copy` changes only the status and keeps the rest of the activation state.
        privateFlow<ActivationUiState>(owner[ActivationViewModel::class.java], "_uiState").update { it.copy(status = "active") }
        privateFlow<ContentUiState>(owner[ContentViewModel::class.java], "_state").value =
            ContentUiState(loaded = true, content = liveContent(server))
        rule.mainClock.advanceTimeBy(2_000)
        openLiveTv()

        // All five channels count, because no content mode or hidden settings apply after the
        // reset.
        rule.onNode(hasText("⭐ All Channels") and hasText("5")).assertExists()
        rule.onNode(hasText("Sports") and hasText("2") and hasClickAction()).assertExists()
        shown("Test News").assertExists()
        row("Sports").performClick()
        // With Sports chosen, the News channels leave the list.
        row("Test News").assertDoesNotExist()
        row("Test Sports").performClick()
        shown("Test Sports").assertExists()

        // Leaving Live TV and opening it again shows Sports and Test Sports still selected.
        rule.onNodeWithContentDescription("Back").performClick()
        openLiveTv()
        shown("Sports").assertExists()
        shown("Test Sports").assertExists()

        waitFor(hasContentDescription("Fullscreen"))
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        // Fullscreen replaces the browse view, so the Categories heading goes away.
        rule.onNodeWithText("Categories").assertDoesNotExist()
        waitFor(hasText("Test Sports"))
        // Back from fullscreen returns to browsing with the same channel shown.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Categories").assertExists()
        shown("Test Sports").assertExists()
    }
}
