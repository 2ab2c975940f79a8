/*
 * Each test first forces content into the view model through `show`, which writes its private
 * state by reflection, and only then renders one screen. The screen gets callback lambdas that
 * record what was played or opened, and the asserts check those values, on-screen text, the
 * favourites store, or the count of check requests the server has logged. The fixture's adult
 * folders and names let the family-mode tests trace exactly which items disappear. The last test
 * switches screens inside one composition and reads real pixels to check the colour of the focus
 * border.
 */
package com.lorsalin.tv.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.data.ContentCategory
import com.lorsalin.tv.data.FavoriteItem
import com.lorsalin.tv.data.FavoritesStore
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.PlaylistPayload
import com.lorsalin.tv.data.SeriesItem
import com.lorsalin.tv.data.VodItem
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Movies, Series, Series detail, Search and Favourites behind activation: the content view model's
 * state is set by the test (as if loaded); its own load meets a local panel that answers nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class ContentScreensTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Closed in tearDown after each test. `checks()` counts the requests it has logged, which is
     * how the Reload tests see that a new load went out.
     */
    private val server = TestServer().start().asPanel()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * setUp empties this store before every test, so the asserts can compare the whole favourites
     * list rather than look for single items.
     */
    private val store = FavoritesStore(app)
    private lateinit var vm: ContentViewModel

    // "Hot News" and "Night News" are adult only through their folder's id (their own names pass).
    private val content = LoadedContent(
        liveCategories = listOf(ContentCategory("5", "News"), ContentCategory("6", "XXX Live")),
        liveChannels = listOf(
            LiveChannel("1", "BBC News", "http://s/live/1.ts", "5", "News"),
            LiveChannel("2", "Night News", "http://s/live/2.ts", "6", "Late"),
        ),
        vodCategories = listOf(ContentCategory("1", "Action"), ContentCategory("9", "Adult 18+")),
        vodItems = listOf(
            VodItem("1", "Alpha News", "http://s/movie/1.mp4", "1", "Action"),
            VodItem("2", "Bravo", "http://s/movie/2.mp4", "1", "Action"),
            VodItem("3", "Hot News", "http://s/movie/3.mp4", "9", "Misc"),
            VodItem("4", "Adult Night", "http://s/movie/4.mp4", "1", "Action"),
        ),
        seriesCategories = listOf(ContentCategory("1", "Drama"), ContentCategory("9", "XXX Shows")),
        seriesItems = listOf(SeriesItem("42", "News Show", "1", "Drama"), SeriesItem("43", "Late Show", "9", "Misc")),
    )

    /**
     * The view model starts its own load when it is built. Waiting until that load reports
     * `loaded` keeps it from landing after `show` and replacing the injected state.
     */
    @Before fun setUp() {
        vm = ContentViewModel(app)
        until { vm.state.value.loaded }
        // Toggling an item that is already a favourite removes it, so toggling every current entry
        // leaves the store empty.
        runBlocking { store.favourites.first().forEach { store.toggle(it) } }
    }

    @After fun tearDown() = server.close()

    @Suppress("UNCHECKED_CAST")
    private fun show(mode: String? = null) {
        // `_state` is the view model's private mutable flow. Replacing its value stands in for a
        // completed load, with the fixture marked as loaded.
        val field = ContentViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }
        (field.get(vm) as MutableStateFlow<ContentUiState>).value = ContentUiState(loaded = true, content = content)
        // The mode is set after the state. `null` shows everything, and "family" hides adult
        // folders and names, as the family-mode tests trace.
        vm.setContentMode(mode)
    }

    // The view model's coroutines resume on the main looper, which this idles while waiting.
    private fun until(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Waits up to 10 s, idling the main looper, until at least one node carries exactly this text.
     * It is used where text only appears after an asynchronous fetch or store write.
     */
    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only paths starting with `/api/check.php` count. A rise in this number is the sign that
     * Reload started a new load.
     */
    private fun checks() = server.requests.count { it.startsWith("/api/check.php") }

    @Test fun moviesPlayStreamStarByKeyAndReload() {
        show()
        var played: Pair<String, String>? = null
        compose.setContent { MoviesScreen(vm, store, {}, { url, title -> played = url to title }) }
        // With no content mode set, all four movies count, and the All Movies chip below shows the
        // same 4.
        compose.onNodeWithText("4 movies").assertExists()
        compose.onNode(hasText("All Movies") and hasText("4")).assertExists()
        // Bravo's card draws its first letter in place of a poster. That letter exists only in the
        // unmerged tree, because the card merges its children's text.
        compose.onNodeWithText("B", useUnmergedTree = true).assertExists() // Bravo has no poster
        compose.onNodeWithText("Bravo").performClick()
        assertEquals("http://s/movie/2.mp4" to "Bravo", played)

        // Stars follow item order: Alpha News, Bravo, Hot News, Adult Night. Index 1 is therefore
        // Bravo's star.
        compose.onAllNodesWithContentDescription("Favourite")[1].performClick()
        // The store writes asynchronously, so the test waits for the key before reading the full
        // list. Movie keys take the form "vod:<id>".
        until { runBlocking { store.isFavourite("vod:2") } }
        assertEquals(listOf(FavoriteItem("vod:2", "vod", "Bravo", "http://s/movie/2.mp4")), runBlocking { store.favourites.first() })

        val before = checks()
        compose.onNodeWithContentDescription("Reload").performClick()
        until { checks() > before }
    }

    @Test fun moviesFamilyModeHidesAdultAndFallsBackToAllMovies() {
        show()
        compose.setContent { MoviesScreen(vm, store, {}, { _, _ -> }) }
        compose.onNodeWithText("Adult 18+").performClick()
        // Only Hot News is in folder 9, so the folder label shows a count of 1.
        compose.onNodeWithText("Adult 18+ (1)").assertExists()

        // Family mode removes the chosen adult folder, so the screen falls back to All Movies. Of
        // the four movies, Hot News goes through its folder id and Adult Night through its own
        // name, which leaves 2.
        vm.setContentMode("family")
        compose.onNodeWithText("All Movies (2)").assertExists()
        compose.onNodeWithText("2 movies").assertExists()
        for (gone in listOf("Adult 18+", "Hot News", "Adult Night")) compose.onNodeWithText(gone).assertDoesNotExist()

        // The folder chosen before family mode is still held, so it is selected again once the
        // filter is lifted.
        vm.setContentMode(null) // the chosen folder comes back
        compose.onNodeWithText("Adult 18+ (1)").assertExists()
    }

    @Test fun seriesFamilyFilterOpenAndStar() {
        show("family")
        var opened: SeriesItem? = null
        compose.setContent { SeriesScreen(vm, store, {}, { opened = it }, { _, _ -> }) }
        // Late Show sits in folder 9 (XXX Shows), so family mode leaves only News Show.
        compose.onNodeWithText("1 series").assertExists()
        compose.onNodeWithText("XXX Shows").assertDoesNotExist()
        compose.onNodeWithText("Late Show").assertDoesNotExist()
        compose.onNodeWithText("News Show").performClick()
        assertEquals("42", opened?.id)

        // Only one series is listed in family mode, so this is the only star on screen.
        compose.onNodeWithContentDescription("Favourite").performClick()
        until { runBlocking { store.isFavourite("series:42") } }
        assertEquals("series", runBlocking { store.favourites.first() }.single().type)
    }

    @Test fun seriesDetailSeasonsEpisodesAndError() {
        // The route answers with episodes only for series 42. Any other id gets "[]", which the
        // screen reports as the error checked at the end of this test.
        server.json("/player_api.php") {
            if (it["series_id"] != "42") "[]" else """{"episodes":{
                "1":[{"id":"11","title":"Pilot","container_extension":"mp4"}],
                "2":[{"id":"21","title":"Episode 1","container_extension":"mkv"},{"id":"22","title":"Episode 2","container_extension":"mkv"}]}}"""
        }
        // `lastPlaylist` is private. Setting it points episode fetches and episode URLs at the
        // test server with user "u" and password "p".
        ContentViewModel::class.java.getDeclaredField("lastPlaylist").apply { isAccessible = true }
            .set(vm, PlaylistPayload("xtream", host = server.url, username = "u", password = "p"))
        // Held in Compose state so that reassigning it later recomposes the screen with a
        // different series.
        var series by mutableStateOf(SeriesItem("42", "News Show", "1", "Drama"))
        var played: Pair<String, String>? = null
        compose.setContent { SeriesDetailScreen(series, vm, {}, { url, title -> played = url to title }) }
        // Season labels carry their episode counts, so waiting for "Season 2 (2)" shows the fetch
        // has finished.
        waitForText("Season 2 (2)")
        compose.onNodeWithText("Season 1 (1)").assertExists()
        compose.onNodeWithText("Pilot").assertExists()
        // Choosing a season replaces the episode list, so Pilot from season 1 goes away.
        compose.onNodeWithText("Season 2 (2)").performClick()
        compose.onNodeWithText("Pilot").assertDoesNotExist()
        compose.onNodeWithText("Episode 2").performClick()
        // The URL is built as host, then "series/<user>/<pass>/<id>.<container_extension>". Here
        // that gives "series/u/p/22.mkv".
        assertEquals(server.url + "series/u/p/22.mkv" to "Episode 2", played)

        // Series 7 gets "[]" from the route, and the screen turns that into its load error.
        series = SeriesItem("7", "Broken", "1", "Drama")
        waitForText("Could not load episodes for this series.")
    }

    @Test fun searchThresholdSectionsAndFamilyScrub() {
        show()
        var played: String? = null
        var opened: SeriesItem? = null
        compose.setContent { SearchScreen(vm, {}, { url, _ -> played = url }, { opened = it }) }
        // One letter is below the two-letter threshold, so only the hint shows.
        compose.onNode(hasSetTextAction()).performTextInput("n")
        compose.onNodeWithText("Type at least 2 letters to search.").assertExists()
        // The query is now "nEWS", and it matches regardless of case. Live: BBC News and Night
        // News (2). Movies: Alpha News and Hot News (2). TV Shows: News Show (1).
        compose.onNode(hasSetTextAction()).performTextInput("EWS")
        for (h in listOf("Live Channels (2)", "Movies (2)", "TV Shows (1)")) compose.onNodeWithText(h).assertExists()
        compose.onNodeWithText("BBC News").performClick()
        assertEquals("http://s/live/1.ts", played)
        compose.onNodeWithText("Alpha News").performClick()
        assertEquals("http://s/movie/1.mp4", played)
        compose.onNodeWithText("News Show").performClick()
        assertEquals("42", opened?.id)

        // Family mode drops Night News (folder 6) and Hot News (folder 9) from the results,
        // leaving one item per section.
        vm.setContentMode("family")
        for (h in listOf("Live Channels (1)", "Movies (1)", "TV Shows (1)")) compose.onNodeWithText(h).assertExists()
        compose.onNodeWithText("Hot News").assertDoesNotExist()
    }

    @Test fun favouritesSortedWithKindsAndEachKindOpens() {
        show()
        var played: String? = null
        var live: String? = null
        var seriesId: String? = null
        compose.setContent { FavouritesScreen(store, vm, {}, { url, _ -> played = url }, { url, _ -> live = url }, { seriesId = it }) }
        // The store was emptied in setUp, so the empty state shows first.
        compose.onNodeWithText("No favourites yet.").assertExists()
        runBlocking {
            store.toggle(FavoriteItem("vod:2", "vod", "Bravo", "http://s/movie/2.mp4"))
            store.toggle(FavoriteItem("live:1", "live", "BBC News", "http://s/live/1.ts"))
            store.toggle(FavoriteItem("series:42", "series", "alpha show", ""))
        }
        waitForText("3 saved")
        // Each clickable row's merged text is joined with ", ", giving its name followed by its
        // kind label.
        val rows = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }
        // "alpha show" comes before "BBC News", so the names are sorted without regard to case.
        // Plain string order would put upper-case B first.
        assertEquals(listOf("alpha show, Series", "BBC News, Live TV", "Bravo, Movie"), rows)

        compose.onNodeWithText("Bravo").performClick()
        compose.onNodeWithText("BBC News").performClick()
        compose.onNodeWithText("alpha show").performClick()
        // Each kind goes to its own callback. The series callback gets "42", which is the key
        // "series:42" without its prefix, because the stored URL is empty.
        assertEquals(listOf("http://s/movie/2.mp4", "http://s/live/1.ts", "42"), listOf(played, live, seriesId))
    }

    /**
     * Focuses [node] out of touch mode, as a remote does, and reads the colour in the middle of its
     * top edge: its border.
     */
    private fun edgeWhenFocused(node: SemanticsNodeInteraction): Int {
        // The node's Compose root view. Its focus drives what the node below can draw.
        val root = (node.fetchSemanticsNode().root as ViewRootForTest).view
        // Leaving touch mode, as a remote does, lets the focus indication draw.
        root.requestFocusFromTouch()
        node.requestFocus()
        compose.waitForIdle()
        val n = node.fetchSemanticsNode()
        val view = root.rootView
        // The whole root view is drawn into a bitmap so that real pixels can be read from it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The pixel sits one row below the node's top edge, at its horizontal centre, which is
        // inside the border.
        return bitmap.getPixel(n.boundsInWindow.center.x.toInt(), n.boundsInWindow.top.toInt() + 1)
    }

    /**
     * Native graphics mode makes `view.draw` produce real pixels for `edgeWhenFocused` to read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun focusedRowsCardsAndChipsShowTheirBorder() {
        show()
        runBlocking { store.toggle(FavoriteItem("vod:2", "vod", "Bravo", "http://s/movie/2.mp4")) }
        // All four screens live in one composition, so changing this swaps the screen without
        // calling `setContent` again.
        var screen by mutableStateOf("movies")
        compose.setContent {
            when (screen) {
                "movies" -> MoviesScreen(vm, store, {}, { _, _ -> })
                "series" -> SeriesScreen(vm, store, {}, {}, { _, _ -> })
                "search" -> SearchScreen(vm, {}, { _, _ -> }, {})
                else -> FavouritesScreen(store, vm, {}, { _, _ -> }, { _, _ -> }, {})
            }
        }
        // Checks two chips (All Movies and the Action folder), then the Bravo card.
        val edges = listOf(compose.onNode(hasText("All Movies") and hasClickAction()), compose.onNodeWithText("Action"),
            compose.onNodeWithText("Bravo")).map { edgeWhenFocused(it) }.toMutableList()
        screen = "series"
        edges += edgeWhenFocused(compose.onNodeWithText("News Show"))
        screen = "search"
        compose.onNode(hasSetTextAction()).performTextInput("bravo")
        edges += edgeWhenFocused(compose.onNodeWithText("Bravo"))
        screen = "favourites"
        waitForText("1 saved")
        edges += edgeWhenFocused(compose.onNodeWithText("Bravo"))
        // Chips draw their focus border in `uzairText`, while cards and rows use `uzairRed`.
        assertEquals(listOf(uzairText, uzairText, uzairRed, uzairRed, uzairRed, uzairRed).map { it.toArgb() }, edges)
    }
}
