/*
 * Checks that ContentCache saves and loads LoadedContent under a string key, builds that key for
 * Xtream and M3U playlists, and marks entries fresh only within a fixed age.
 */
package com.lorsalin.tv.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentCacheTest {
    private val cache = ContentCache(ApplicationProvider.getApplicationContext())

    @Test fun savedContentLoadsBackUnderItsKeyOnly() = runBlocking {
        val content = LoadedContent(
            liveCategories = listOf(ContentCategory("1", "News", 1)),
            liveChannels = listOf(LiveChannel("11", "News One", "http://h/live/u/p/11", "1", "News")),
            vodItems = listOf(VodItem("21", "Heat", "http://h/movie/u/p/21.mp4", "2", "Films", plot = "Crime")),
            seriesItems = listOf(SeriesItem("31", "Show", "3", "Drama")),
        )
        cache.save(content, "xtream|http://h|u|1")
        val cached = cache.load("xtream|http://h|u|1")!!
        assertEquals(content, cached.content)
        assertTrue(cache.isFresh(cached))
        // Only the last key field differs, yet nothing is found: load needs the exact key.
        assertNull(cache.load("xtream|http://h|u|2"))
    }

    @Test fun playlistKeyAndFreshness() {
        // For Xtream the key is the lowercased type, host, username and the given number; the
        // playlist url is left out.
        assertEquals("xtream|http://h|u|3",
            ContentCache.playlistKey(PlaylistPayload("Xtream", url = "http://l.m3u", host = "http://h", username = "u"), 3))
        // For M3U the key holds the url; the blank host and the null number both become empty
        // fields.
        assertEquals("m3u|http://l.m3u||", ContentCache.playlistKey(PlaylistPayload("M3U", url = "http://l.m3u", host = " "), null))
        val now = System.currentTimeMillis()
        // Fresh at 14 minutes old but not at 15, so the cutoff lies between them.
        assertTrue(cache.isFresh(CachedContent(now - 14 * 60_000L)))
        assertFalse(cache.isFresh(CachedContent(now - 15 * 60_000L)))
    }
}
