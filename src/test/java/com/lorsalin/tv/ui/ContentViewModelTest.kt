/*
 * `viewModel()` stubs the content-mode and check replies, builds the view model and waits for its
 * first load to finish. The tests then change its private state or fields by reflection and drive
 * `load` or `loadSeriesDetail` against new server routes. `idleUntil` pumps the main looper
 * between short sleeps, so coroutines resumed there and replies from the server's threads can both
 * make progress.
 */
package com.lorsalin.tv.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.PlaylistPayload
import com.lorsalin.tv.data.SeriesItem
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The panel stand-in never activates a device, so these tests set the view model's state themselves. */
@RunWith(RobolectricTestRunner::class)
class ContentViewModelTest {
    private val server = TestServer().start().asPanel()

    @After fun stop() = server.close()

    /**
     * Polls `done`: it idles the main looper, sleeps 10 ms, and fails with "timed out" after 10 s.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun viewModel(): ContentViewModel {
        server.json("/api/content_mode.php") { """{"mode":"adult"}""" }
        // A playlist comes with the reply, but the status is not "active".
        server.json("/api/check.php") {
            """{"status":"pending","playlist":{"type":"xtream","host":"${server.url}","username":"u","password":"p"}}"""
        }
        // The check reply carries a playlist but a "pending" status. The first load therefore ends
        // with no content, which the first test asserts.
        return ContentViewModel(ApplicationProvider.getApplicationContext()).also { vm -> idleUntil { vm.state.value.loaded } }
    }

    /**
     * Reads the private `_state` flow so that tests can set the state directly.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ContentViewModel.stateFlow() =
        ContentViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(this) as MutableStateFlow<ContentUiState>

    @Test fun errorsKeepContentAlreadyShown() {
        val vm = viewModel()
        assertEquals(ContentUiState(loaded = true, content = LoadedContent(),
            error = "No playlist assigned yet — add a playlist in the admin panel, then tap Reload."), vm.state.value)

        // From here on, every check request fails with a 500 response.
        server.route("/api/check.php") { TestServer.Reply("oops".toByteArray(), 500, "text/plain") }
        val shown = LoadedContent(liveChannels = listOf(LiveChannel("1", "News", "http://h/1", "1", "News")))
        // Content is showing but `loaded` is false, so waiting on `loaded` below also waits for
        // the forced reload to finish.
        vm.stateFlow().value = ContentUiState(content = shown)
        vm.load(forceRefresh = true)
        idleUntil { vm.state.value.loaded }
        // The failed reload keeps the content already shown and sets no error.
        assertEquals(ContentUiState(loaded = true, content = shown), vm.state.value)

        // With nothing shown, the same failure is reported as the playlist error instead.
        vm.stateFlow().value = ContentUiState()
        vm.load()
        idleUntil { vm.state.value.loaded }
        assertEquals("Could not load the playlist. Please check your connection and tap Reload.", vm.state.value.error)
    }

    @Test fun seriesDetailLoadsFromTheLastPlaylist() {
        val vm = viewModel()
        ContentViewModel::class.java.getDeclaredField("lastPlaylist").apply { isAccessible = true }
            .set(vm, PlaylistPayload("xtream", host = server.url, username = "u", password = "p"))
        // Series 7 answers after 300 ms and series 5 after 1.5 s. The older request's reply
        // therefore arrives last.
        server.json("/player_api.php") {
            if (it["action"] == "get_series_info" && it["series_id"] == "7") {
                Thread.sleep(300)
                """{"episodes":{"1":[{"id":"12","title":"S01E02"},{"id":"11","title":"S01E01","container_extension":"mp4"}]}}"""
            } else if (it["series_id"] == "5") { Thread.sleep(1_500); """{"episodes":{}}""" } else "[]"
        }
        // A series chosen while an earlier one is still being fetched is the one shown.
        vm.loadSeriesDetail(SeriesItem("5", "Old", "3", "Drama"))
        // Waiting until series 5 has reached the server means both fetches are in flight at once.
        idleUntil { server.requests.any { "series_id=5" in it } }
        vm.loadSeriesDetail(SeriesItem("7", "Show", "3", "Drama"))
        idleUntil { vm.seriesDetail.value != null && !vm.seriesDetailLoading.value }
        // The later choice is the one shown, even though series 5's reply comes back after it.
        assertEquals("7", vm.seriesDetail.value!!.item.id)
        val episodes = vm.seriesDetail.value!!.seasons.getValue(1)
        // The episodes come back ordered 11, then 12, which is the reverse of the reply. Episode
        // 12 has no `container_extension`, so its URL ends with a bare ".".
        assertEquals(listOf("${server.url}series/u/p/11.mp4", "${server.url}series/u/p/12."), episodes.map { it.streamUrl })
    }
}
