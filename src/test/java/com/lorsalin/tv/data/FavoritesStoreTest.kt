/*
 * Checks that FavoritesStore toggles entries by key alone and that FavoriteItem survives a JSON
 * round trip, including its null logo and input too short to read.
 */
package com.lorsalin.tv.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesStoreTest {
    @Test fun toggleMatchesByKey() = runBlocking {
        val store = FavoritesStore(ApplicationProvider.getApplicationContext())
        // The store may hold entries from an earlier run, so each one is toggled off to start
        // empty.
        store.favourites.first().forEach { store.toggle(it) }
        store.toggle(FavoriteItem("vod:1", "vod", "Old name", "http://a/1.mp4"))
        store.toggle(FavoriteItem("live:1", "live", "Channel", "http://a/1.ts"))
        assertTrue(store.isFavourite("vod:1"))
        // Same key with another name and url: the stored entry is removed, none added.
        store.toggle(FavoriteItem("vod:1", "vod", "New name", "http://b/1.mp4"))
        assertFalse(store.isFavourite("vod:1"))
        // Only the live entry remains, so the second toggle of vod:1 removed the entry and added
        // nothing.
        assertEquals(listOf("live:1"), store.favourites.first().map { it.key })
    }

    @Test fun jsonRoundTripWithQuotesAndNullLogo() {
        val item = FavoriteItem("vod:7", "vod", "The \"Best\" Movie", "http://x/7.mp4", null)
        // Quotes are dropped so the text stays valid JSON; the null logo comes back null.
        assertEquals(item.copy(name = "The Best Movie"), FavoriteItem.fromJson(item.toJson()))
        val withLogo = item.copy(name = "Plain", logo = "http://x/7.png")
        assertEquals(withLogo, FavoriteItem.fromJson(withLogo.toJson()))
        // A JSON null logo reads back as null, not as the text "null".
        assertNull(FavoriteItem.fromJson("""{"key":"k","type":"vod","name":"n","url":"u","logo":null}""")!!.logo)
        // With only a key present, fromJson returns null instead of an item.
        assertNull(FavoriteItem.fromJson("{\"key\":\"k\"}"))
    }
}
