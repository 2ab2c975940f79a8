/*
 * LiveTvScreen is tested on its own inside a plain ComponentActivity. The helpers above the class
 * (`liveContent`, `resetLiveSettings`, `privateFlow`) are internal, and LiveTvJourneyTest uses
 * them as well. `setUp` resets the settings and waits for the view model's first load. `show` then
 * injects a state and renders the screen, holding the category and channel in the composition and
 * swapping to the fullscreen player once the fullscreen callback sets `fullscreen`. All four
 * player managers are shared across the test's screens and released in `tearDown`.
 */
package com.lorsalin.tv.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.ContentCategory
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.MpvPlayerManager
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.SharedPlayerManager
import com.lorsalin.tv.data.SysPlayerManager
import com.lorsalin.tv.data.VlcPlayerManager
import com.lorsalin.tv.ui.theme.LorsaLinTheme
import com.lorsalin.tv.ui.theme.uzairGold
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Live TV content served by [server]: stream 101 plays a real TS clip, the others answer 404. */
internal fun liveContent(server: TestServer): LoadedContent {
    // The path is resolved against the working directory the tests run in.
    val clip = File("stubs/iptv/data/media/clip.ts").readBytes()
    // Only channel 101 gets a route.
    server.route("/live/101.ts") { TestServer.Reply(clip, type = "video/mp2t") }
    // Each stream URL is the server URL plus "live/<id>.ts", and the category name is left empty.
    fun ch(id: String, name: String, cat: String) =
        LiveChannel(id, name, "${server.url}live/$id.ts", cat, "")
    return LoadedContent(
        liveCategories = listOf(ContentCategory("1", "News"), ContentCategory("2", "Sports"), ContentCategory("9", "Adult XXX")),
        liveChannels = listOf(
            ch("101", "Test News", "1"), ch("102", "Test News HD", "1"), ch("201", "Test Sports", "2"),
            ch("202", "XXX Night", "2"), ch("901", "Late Show", "9"),
        ),
    )
}

/** Settings persist in the test JVM: each test starts from the defaults. */
internal fun resetLiveSettings(app: Application) = runBlocking {
    // These four settings are the defaults: nothing hidden, the "exo" engine and the "ts" stream
    // type.
    AppPreferences.setHiddenCategoryIds(app, emptySet())
    AppPreferences.setHiddenChannelIds(app, emptySet())
    PlayerSettings.setLiveEngine(app, "exo")
    PlayerSettings.setLiveStreamType(app, "ts")
}

/**
 * `getDeclaredField` looks only at the object's own class. The field must therefore be declared
 * there, not in a superclass.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> privateFlow(owner: Any, name: String): MutableStateFlow<T> =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as MutableStateFlow<T>

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
class LiveTvScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = TestServer().start().asPanel()
    private val pm = SharedPlayerManager()
    private val vlc = VlcPlayerManager()
    private val mpv = MpvPlayerManager()
    private val sys = SysPlayerManager()
    private lateinit var vm: ContentViewModel
    // Held outside the composition in Compose state. When the fullscreen callback sets it,
    // `show`'s content recomposes into the player screen.
    private var fullscreen by mutableStateOf<Pair<String, String>?>(null)

    /** The view model's own first load (the panel answers 404) settles before a test sets its state. */
    @Before fun setUp() {
        resetLiveSettings(app)
        vm = ContentViewModel(app)
        // Idles the main looper on each poll so that the view model's coroutines can finish the
        // load.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.loaded }
    }

    @After fun tearDown() {
        // Every manager is released. Settings are then reset again, because they persist in the
        // test JVM.
        pm.release(); vlc.release(); mpv.release(); sys.release()
        resetLiveSettings(app)
        server.close()
    }

    /** Shows LiveTvScreen with the selection held above it, as MainActivityContent holds it. */
    private fun show(content: LoadedContent?, category: String? = null, state: ContentUiState = ContentUiState(loaded = true, content = content)) {
        privateFlow<ContentUiState>(vm, "_state").value = state
        rule.setContent {
            LorsaLinTheme {
                // Seeded from `category` only on the first composition. After that, only the
                // screen's callback changes it.
                var cat by remember { mutableStateOf(category) }
                var ch by remember { mutableStateOf<LiveChannel?>(null) }
                val full = fullscreen
                if (full == null) {
                    LiveTvScreen(
                        vm, FavoritesStore(app), pm, vlc, mpv, sys, cat, { cat = it }, ch, { ch = it }, {},
                        { url, title -> fullscreen = url to title }
                    )
                } else {
                    // Gets the same managers as the preview, so the player already running carries
                    // on in fullscreen.
                    LiveTvPlayerScreen(full.first, full.second, pm, vlc, mpv, sys, onBack = {})
                }
            }
        }
    }

    private fun row(text: String) = rule.onNode(hasText(text) and hasClickAction())
    // Matches a clickable category whose text includes both its name and its channel count.
    private fun category(name: String, count: Int) = rule.onNode(hasText(name) and hasText("$count") and hasClickAction())
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun previewPlaysSelectedChannelAndRunsOnIntoFullscreen() {
        val content = liveContent(server)
        show(content)
        val url = content.liveChannels[0].streamUrl
        // The first channel, Test News, is selected on entry, and the preview starts it.
        rule.waitUntil(10_000) { pm.currentUrl == url }
        val player = pm.playerFor(app, url, isLive = true)!!

        rule.onNodeWithContentDescription("Fullscreen").performClick()
        assertEquals(url to "Test News", fullscreen)
        rule.waitForIdle()
        // Switching to fullscreen reuses the preview's player rather than building a new one.
        assertSame(player, pm.playerFor(app, url, isLive = true))
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test fun previewFollowsTheSettingsAndShowsTheEngineError() {
        runBlocking { PlayerSettings.setLiveStreamType(app, "hls") }
        val content = liveContent(server)
        show(content)
        // With the "hls" stream type, the preview first asks for the `.m3u8` twin of channel 101.
        rule.waitUntil(10_000) { "/live/101.m3u8" in server.requests }
        runBlocking { PlayerSettings.setLiveEngine(app, "vlc") }
        // Changing the engine setting while the preview is showing moves playback to the VLC
        // manager.
        rule.waitUntil(10_000) { vlc.isActiveUrl(content.liveChannels[0].streamUrl) }
        // Channel 102 has no route on the server, so playing it ends in the error text.
        row("Test News HD").performClick()
        waitFor(hasText("Could not play this stream", substring = true))
    }

    @Test fun starTogglesFavouriteByItsKey() {
        show(liveContent(server))
        val star = rule.onNode(hasContentDescription("Favourite") and hasAnyAncestor(hasText("Test Sports")))
        // Whether the star is drawn gold (filled) rather than grey.
        fun gold(): Boolean {
            // Scans every pixel inside the star's bounds, so one gold pixel anywhere in the star
            // counts as filled.
            val b = star.fetchSemanticsNode().boundsInWindow
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return (b.left.toInt() until b.right.toInt()).any { x ->
                (b.top.toInt() until b.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == uzairGold.toArgb() }
            }
        }
        assertTrue(!gold())
        star.performClick()
        rule.waitUntil(5_000) { gold() }
        // Live favourites are keyed "live:<channel id>".
        val fav = runBlocking { FavoritesStore(app).favourites.first() }.single { it.key == "live:201" }
        assertEquals(listOf("live", "Test Sports"), listOf(fav.type, fav.name))
        star.performClick()
        rule.waitUntil(5_000) { !gold() }
        assertTrue(runBlocking { FavoritesStore(app).favourites.first() }.none { it.key == "live:201" })
    }

    @Test fun hiddenChannelsAndCategoriesNeverShow() {
        runBlocking {
            AppPreferences.setHiddenChannelIds(app, setOf("102"))
            AppPreferences.setHiddenCategoryIds(app, setOf("2"))
        }
        show(liveContent(server))
        // All Channels counts 4: only the hidden channel 102 drops out of it. Hiding category 2
        // removes its row from the list.
        waitFor(hasText("⭐ All Channels") and hasText("4"))
        // With 102 hidden, News keeps only Test News.
        category("News", 1).assertExists()
        row("Sports").assertDoesNotExist()
        row("Test News HD").assertDoesNotExist()
    }

    @Test fun familyModeHidesAdultAndFallsBackToAllChannels() {
        // The mode is set before `show`, so the first frame is already filtered.
        vm.setContentMode("family")
        show(liveContent(server), category = "9")
        // Starting with category 9 selected, family mode hides that folder and falls back to All
        // Channels. Three channels remain: 101, 102 and 201. XXX Night drops by its name and Late
        // Show by folder 9.
        category("⭐ All Channels", 3).assertExists()
        category("Sports", 1).assertExists()
        row("Adult XXX").assertDoesNotExist()
        row("XXX Night").assertDoesNotExist()
        row("Late Show").assertDoesNotExist()
        row("Test Sports").assertExists()
        // The fallback is visible as the non-clickable "All Channels" heading.
        rule.onNode(hasText("All Channels") and !hasClickAction()).assertExists()
    }

    @Test fun entrySelectsThePlayingChannel() {
        val content = liveContent(server)
        // A channel is already playing before the screen appears. The screen selects Test Sports
        // instead of the first channel.
        pm.playerFor(app, content.liveChannels[2].streamUrl, isLive = true)
        show(content)
        rule.onNode(hasText("Test Sports") and !hasClickAction()).assertExists()
        rule.onNode(hasText("Test News") and !hasClickAction()).assertDoesNotExist()
    }

    @Test fun reloadAndTheLoadingErrorAndEmptyStates() {
        // Starts in the loading state, then steps through the error state and the empty-category
        // state by writing the flow directly.
        show(null, state = ContentUiState(loading = true))
        rule.onNodeWithText("Loading channels…").assertExists()
        privateFlow<ContentUiState>(vm, "_state").value = ContentUiState(loaded = true, error = "Offline")
        rule.onNodeWithText("Offline").assertExists()
        rule.onNodeWithText("Tap Reload to try again.").assertExists()
        privateFlow<ContentUiState>(vm, "_state").value =
            ContentUiState(loaded = true, content = LoadedContent(liveCategories = listOf(ContentCategory("1", "News"))))
        rule.onNodeWithText("No channels in this category.").assertExists()

        // Reload sends a new check request. That load fails, and the screen then shows the
        // playlist error.
        val checks = server.requests.count { "check.php" in it }
        rule.onNodeWithContentDescription("Reload").performClick()
        waitFor(hasText("Could not load the playlist", substring = true))
        assertTrue(server.requests.count { "check.php" in it } > checks)
    }
}
