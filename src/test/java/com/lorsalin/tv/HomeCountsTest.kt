package com.lorsalin.tv

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * HomeViewModel's counting rules, called directly: Home lies behind activation, so the local panel
 * answers only "pending" (the counts from the cache lie behind an active check and are not reached).
 */
@RunWith(RobolectricTestRunner::class)
class HomeCountsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var check = """{"status":"pending"}"""
    private val server = TestServer().apply {
        json("/api/check.php") { check }
        route("/list.m3u") { TestServer.Reply(M3U.toByteArray(), type = "text/plain") }
        json("/player_api.php") { p ->
            when (p["action"]) {
                "get_live_streams" -> "[{},{},{}]"
                "get_vod_streams" -> "[{}]"
                else -> """{"user_info":{"auth":0}}"""
            }
        }
    }.start().asPanel()

    @After fun close() = server.close()

    private fun loaded(vm: HomeViewModel) = waitFor { !vm.counts.value.reloading }.let { vm.counts.value }

    // Each view model's first reload is let finish: a test that ends inside its DataStore read
    // leaves the shared DataStore locked for the tests after it.
    @Test fun m3uLinesAreClassifiedByGroupFirstThenByName() = runBlocking {
        val vm = HomeViewModel(app).also { loaded(it) }
        assertEquals(Triple(1, 4, 3), vm.countPlaylist("m3u", server.url + "list.m3u", null, null, null))
    }

    @Test fun xtreamCountsEachListAndANonArrayBodyCountsZero() = runBlocking {
        val vm = HomeViewModel(app).also { loaded(it) }
        assertEquals(Triple(3, 1, 0), vm.countPlaylist("Xtream", null, server.url, "u", "p"))
        assertEquals(0, vm.countJsonArray(server.url + "player_api.php?action=get_series"))
    }

    @Test fun noPlaylistAndFailedReloadShowTheirMessages() {
        val vm = HomeViewModel(app)
        assertEquals(app.getString(R.string.home_no_playlist), loaded(vm).message)
        check = "not json"
        vm.reloadCounts()
        assertEquals(app.getString(R.string.home_reload_error), loaded(vm).message)
    }

    private companion object {
        val M3U = """
            #EXTM3U
            #EXTINF:-1 group-title="News",Channel 1
            http://x/1
            #EXTINF:-1 group-title="Movies",Best series ever
            #EXTINF:-1 group-title="Top FILMS",A
            #EXTINF:-1 group-title="VOD",B
            #EXTINF:-1 group-title="Serials",C
            #EXTINF:-1 group-title="Series",D
            #EXTINF:-1,Some Series episode
            #EXTINF:-1,Movie night live
            #extinf lower case is not counted
        """.trimIndent()
    }
}

/** Runs the main looper until [done] holds (network replies arrive on other threads). */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
