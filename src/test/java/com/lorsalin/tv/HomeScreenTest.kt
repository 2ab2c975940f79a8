/*
 * Renders HomeScreen by itself in a compose rule at 1280x720 landscape. Its HomeViewModel is taken
 * from viewModel() inside the content so the test can reach it, and a local panel answers check as
 * pending with a customer name. home() passes an optional announcement and callback lambdas, so
 * navigation and dismissal are checked through what those callbacks record. Counts are set by
 * writing the private _counts flow by reflection. NotificationsScreen and DownloadsScreen are also
 * shown alone for their empty-state text.
 */
package com.lorsalin.tv

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsalin.tv.ui.DownloadsScreen
import com.lorsalin.tv.ui.NotificationsScreen
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * HomeScreen rendered as MainActivityContent renders it once the device is active. The local panel
 * answers only "pending"; the test alone sets HomeViewModel's counts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Set during composition in home(), so it may be read only after home() has run.
     */
    private lateinit var vm: HomeViewModel
    private val server = TestServer().apply {
        json("/api/check.php") { """{"status":"pending","customer_name":"Ali"}""" }
        json("/api/announce.php") { "{}" }
    }.start().asPanel()

    /** Lets Home's first reload finish: a test that ends inside its DataStore read leaves it locked. */
    @After fun close() {
        // Turns automatic clock advance back on, since the announcement test switches it off. The
        // test then waits until no node shows "…" before closing the server.
        compose.mainClock.autoAdvance = true
        waitFor { compose.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty() }
        server.close()
    }

    private fun home(announcement: String? = null, onDismiss: () -> Unit = {}, onNavigate: (AppScreen) -> Unit = {}) =
        compose.setContent {
            vm = viewModel()
            // The third argument passes no download in progress, and the four lambdas after
            // onDismiss are no-ops.
            HomeScreen(announcement, null, UpdateDownloadState.NotStarted, onDismiss, {}, {}, {}, {}, onNavigate)
        }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun everyDestinationIsReachedThroughOnNavigate() {
        val went = mutableListOf<AppScreen>()
        home(onNavigate = { went += it })
        val labels = listOf("Live TV", "Movies", "Series", "Search", "Favourites", "Settings")
        // Each label occurs twice except Favourites. The first occurrence of every label is
        // clicked here, and the second ones below, which gives the thirteen destinations expected.
        labels.forEach { compose.onAllNodesWithText(it)[0].performClick() }
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.onNodeWithContentDescription("Downloads").performClick()
        (labels - "Favourites").forEach { compose.onAllNodesWithText(it)[1].performClick() }
        assertEquals(listOf(AppScreen.LiveTv, AppScreen.Movies, AppScreen.Series, AppScreen.Search, AppScreen.Favourites,
            AppScreen.Settings, AppScreen.Notifications, AppScreen.Downloads,
            AppScreen.LiveTv, AppScreen.Movies, AppScreen.Series, AppScreen.Search, AppScreen.Settings), went)
    }

    @Test fun tilesShowTheCountsAndReloadAsksThePanelAgain() {
        val noPlaylist = "No playlist assigned yet — add a playlist in the admin panel, then tap Reload."
        home()
        waitForText(noPlaylist)
        compose.onNodeWithText("Ali").assertExists()
        @Suppress("UNCHECKED_CAST")
        (HomeViewModel::class.java.getDeclaredField("_counts").apply { isAccessible = true }.get(vm) as MutableStateFlow<HomeCounts>)
            .value = HomeCounts(liveCount = 12, vodCount = 34, seriesCount = 56)
        waitForText("Reloaded: 12 channels, 34 movies, 56 series")
        listOf("12", "34", "56").forEach { compose.onNodeWithText(it).assertExists() }
        // Both reload controls must cause a new check request and end with reloading false.
        // Because the panel still answers pending, the no-playlist message returns.
        listOf(compose.onNodeWithText("Tap to reload"), compose.onNodeWithContentDescription("Reload")).forEach { reload ->
            val asked = server.requests.count { it.startsWith("/api/check.php") }
            reload.performClick()
            waitFor { server.requests.count { it.startsWith("/api/check.php") } > asked && !vm.counts.value.reloading }
            compose.onNodeWithText(noPlaylist).assertExists()
        }
    }

    @Test fun announcementScrollsAcrossAndDismissHidesIt() {
        var dismissed = 0
        // With automatic advance off, the clock moves only through advanceTimeBy, so the two
        // bounds are read exactly 5,000 ms apart.
        compose.mainClock.autoAdvance = false
        home("Big news tonight", onDismiss = { dismissed++ })
        compose.mainClock.advanceTimeBy(100)
        // useUnmergedTree reads the text node itself, whose left edge must move left as it
        // scrolls.
        val start = compose.onNodeWithText("Big news tonight", useUnmergedTree = true).getUnclippedBoundsInRoot().left
        compose.mainClock.advanceTimeBy(5_000)
        assertTrue(compose.onNodeWithText("Big news tonight", useUnmergedTree = true).getUnclippedBoundsInRoot().left < start)
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("No announcements").assertExists()
        assertEquals(1, dismissed)
    }

    @Test fun notificationsSayWhenThePanelHasNone() {
        // With announce answering "{}", the screen must fall back to its no-notifications text.
        compose.setContent { NotificationsScreen(onBack = {}) }
        waitForText("No new notifications.")
    }

    @Test fun downloadsSayWhenThereAreNone() {
        compose.setContent { DownloadsScreen(onBack = {}) }
        compose.onNodeWithText("No downloads yet.").assertExists()
    }
}
