/*
 * Runs ContentRepository against a TestServer that imitates an Xtream player API and serves an M3U
 * file. The Xtream handler answers each action from a map and returns an empty array for an action
 * the map lacks. Wrong credentials get an object instead of an array. The tests cover live content
 * loaded apart from VOD and series, fallback names and dropped duplicates, M3U parsing and
 * grouping, and series detail with its episode order.
 */
package com.lorsalin.tv.data

import com.lorsalin.tv.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentRepositoryTest {
    private val server = TestServer().start()
    private val repo = ContentRepository()
    /**
     * The trailing slash is trimmed so the expected stream URLs match the ones the repository
     * builds.
     */
    private val host = server.url.trimEnd('/')

    @After fun stop() = server.close()

    /**
     * Each call replaces the previous player_api.php handler, so every test sees only its own
     * data.
     */
    private fun xtream(data: Map<String, String>): PlaylistPayload {
        server.json("/player_api.php") { p ->
            if (p["username"] == "u" && p["password"] == "p") data[p["action"]] ?: "[]" else """{"user_info":{"auth":0}}"""
        }
        // The panel's host ends with "/", which the repository trims.
        return PlaylistPayload(type = "Xtream", host = server.url, username = "u", password = "p")
    }

    @Test fun xtreamLoadsLiveThenVodAndSeries() = runBlocking {
        val playlist = xtream(mapOf(
            "get_live_categories" to """[{"category_id":"1","category_name":"News"}]""",
            "get_live_streams" to """[{"stream_id":11,"name":"News One","category_id":"1","epg_channel_id":"n1"}]""",
            "get_vod_categories" to """[{"category_id":"2","category_name":"Films"}]""",
            "get_vod_streams" to """[{"stream_id":21,"name":"Heat","category_id":"2","container_extension":"mp4","stream_icon":"http://i/h.png"}]""",
            "get_series_categories" to """[{"category_id":"3","category_name":"Drama"}]""",
            "get_series" to """[{"series_id":31,"name":"Show","category_id":"3","cover":"http://i/s.png"}]""",
        ))
        val live = repo.loadLive(playlist)
        // A live URL is host/live/username/password/id.ts; the epg_channel_id is kept as the last
        // field.
        assertEquals(listOf(LiveChannel("11", "News One", "$host/live/u/p/11.ts", "1", "News", null, "n1")), live.liveChannels)
        assertEquals(listOf(ContentCategory("1", "News", 1)), live.liveCategories)
        assertTrue(live.vodItems.isEmpty() && live.seriesItems.isEmpty())

        val rest = repo.loadVodAndSeries(playlist)
        // VOD URLs take container_extension as their suffix, and stream_icon becomes the icon.
        assertEquals(listOf(VodItem("21", "Heat", "$host/movie/u/p/21.mp4", "2", "Films", "http://i/h.png")), rest.vodItems)
        assertEquals(listOf(SeriesItem("31", "Show", "3", "Drama", "http://i/s.png")), rest.seriesItems)
        // Each category carries the count of items in it, here 1.
        assertEquals(listOf(ContentCategory("2", "Films", 1)), rest.vodCategories)
        assertEquals(listOf(ContentCategory("3", "Drama", 1)), rest.seriesCategories)
        assertTrue(rest.liveChannels.isEmpty())
    }

    @Test fun xtreamSkipsMissingIdsFallsBackOnNamesAndDropsDuplicates() = runBlocking {
        val content = repo.load(xtream(mapOf(
            "get_live_categories" to """[{"category_id":"1","category_name":"News"},{"category_id":"4"},{"category_name":"no id"},{"category_id":"5","category_name":"Empty"}]""",
            "get_live_streams" to """[{"stream_id":1,"name":"A","category_id":"1"},{"name":"no id","category_id":"1"},
                {"stream_id":1,"name":"A again","category_id":"1"},{"stream_id":2,"category_id":"4"},{"stream_id":3,"name":"C","category_id":"9"},
                {"stream_id":4,"name":"D"}]""",
            "get_vod_streams" to """[{"stream_id":7,"cover":"http://i/c.png"}]""",
            "get_series" to """[{"series_id":8},{"series_id":8,"name":"dup"}]""",
        )))
        // The entry without stream_id is dropped, the second stream_id 1 loses to the first "A",
        // and the nameless stream 2 becomes "Channel 2".
        assertEquals(listOf("A", "Channel 2", "C", "D"), content.liveChannels.map { it.name })
        // Stream 3 keeps its unknown category id 9; stream 4 has no category and gets "0".
        assertEquals(listOf("1", "4", "9", "0"), content.liveChannels.map { it.categoryId })
        // Category 4 exists without a name and becomes "Category 4"; an unlisted or missing
        // category becomes "Uncategorized".
        assertEquals(listOf("News", "Category 4", "Uncategorized", "Uncategorized"), content.liveChannels.map { it.categoryName })
        // The category without an id is dropped, and "Empty" stays with count 0, so listed
        // categories are kept even with no channels.
        assertEquals(listOf(ContentCategory("1", "News", 1), ContentCategory("4", "Category 4", 1), ContentCategory("5", "Empty", 0)),
            content.liveCategories)
        // With no name the item becomes "Movie 7", and cover fills the icon when stream_icon is
        // absent.
        assertEquals(listOf(VodItem("7", "Movie 7", "$host/movie/u/p/7.", "0", "Uncategorized", "http://i/c.png")), content.vodItems)
        // Series 8 appears once, keeping the first entry's fallback name rather than "dup".
        assertEquals(listOf("Series 8"), content.seriesItems.map { it.name })

        // Wrong credentials: the provider answers an object, not an array; a missing password loads nothing.
        assertTrue(repo.load(PlaylistPayload("xtream", host = server.url, username = "u", password = "x")).isEmpty)
        // Without a password nothing is loaded.
        assertTrue(repo.load(PlaylistPayload("xtream", host = server.url, username = "u")).isEmpty)
    }

    @Test fun m3uParsesAttributesAndSortsGroups() = runBlocking {
        val m3u = """
            #EXTM3U
            #EXTINF:-1 tvg-id="bbc.uk" tvg-name="BBC One" tvg-logo="http://i/bbc.png" group-title="UK News",
            #EXTVLCOPT:http-user-agent=x

            http://s/1.ts
            #EXTINF:-1 tvg-logo="" group-title="UK News",BBC Two
            http://s/2.ts
            #EXTINF:-1 group-title="VOD | Action",Heat
            http://s/heat.mp4
            #EXTINF:-1 group-title="Films",Ran
            http://s/ran.mp4
            #EXTINF:-1 group-title="Box Sets Serial",Ep 1
            http://s/ep1.mp4
            #EXTINF:-1 group-title="UK News",BBC One again
            http://s/1.ts
            #EXTINF:-1,No Group
            http://s/3.ts
            #EXTINF:-1 group-title="UK News",Dangling
        """.trimIndent()
        // The M3U is served with its own content type instead of the JSON default.
        server.route("/list.m3u") { TestServer.Reply(m3u.toByteArray(), type = "audio/x-mpegurl") }
        val content = repo.load(PlaylistPayload(type = "m3u", url = server.url + "list.m3u"))

        // The title after the comma wins, and tvg-name fills it when empty. An EXTVLCOPT or blank
        // line between EXTINF and URL is skipped, and the URL doubles as the id. An empty tvg-logo
        // becomes null. The repeated URL is dropped, an entry with no group goes to
        // "other"/"Other", and the final entry without a URL is dropped.
        assertEquals(listOf(
            LiveChannel("http://s/1.ts", "BBC One", "http://s/1.ts", "UK News", "UK News", "http://i/bbc.png", "bbc.uk"),
            LiveChannel("http://s/2.ts", "BBC Two", "http://s/2.ts", "UK News", "UK News"),
            LiveChannel("http://s/3.ts", "No Group", "http://s/3.ts", "other", "Other"),
        ), content.liveChannels)
        assertEquals(listOf("Heat", "Ran"), content.vodItems.map { it.name })
        // A series item made from an M3U entry keeps its URL in both id and url.
        assertEquals(listOf(SeriesItem("http://s/ep1.mp4", "Ep 1", "Box Sets Serial", "Box Sets Serial", url = "http://s/ep1.mp4")),
            content.seriesItems)
        // Categories follow the order their groups first appear in the file, with counts of the
        // kept entries, 2 for UK News after the duplicate is dropped.
        assertEquals(listOf(ContentCategory("UK News", "UK News", 2), ContentCategory("other", "Other", 1)), content.liveCategories)
        assertEquals(listOf(ContentCategory("VOD | Action", "VOD | Action", 1), ContentCategory("Films", "Films", 1)), content.vodCategories)
    }

    @Test fun seriesDetailGroupsSeasonsInOrderAndEpisodesByNumber() = runBlocking {
        // Seasons arrive as string keys, "2" listed first; the non-numeric "extras" key is dropped
        // from the detail.
        xtream(mapOf("get_series_info" to """{"episodes":{
            "2":[{"id":"21","title":"Show - S02E01","container_extension":"mp4"}],
            "1":[{"id":"13","title":"Pilot special"},{"id":"12","title":"Show - S01E10","cover_big":"http://i/10.png"},
                 {"title":"no id"},{"id":"11","title":"Episode 02","container_extension":"ts"}],
            "extras":[{"id":"99","title":"Episode 1"}]}}"""))
        val show = SeriesItem("7", "Show", "3", "Drama")
        val detail = repo.loadSeriesDetail(server.url, "u", "p", show)!!
        assertEquals(show, detail.item)
        // Seasons come out in numeric order 1 then 2, whatever their JSON order.
        assertEquals(listOf(1, 2), detail.seasons.keys.toList())
        // Episodes are sorted by the number in their title: "Episode 02" is 2, "S01E10" is 10, and
        // "Pilot special" has no number and goes last. The entry without an id is dropped.
        assertEquals(listOf(
            Episode("11", "Episode 02", "$host/series/u/p/11.ts", 1),
            Episode("12", "Show - S01E10", "$host/series/u/p/12.", 1, "http://i/10.png"),
            Episode("13", "Pilot special", "$host/series/u/p/13.", 1),
        ), detail.seasons[1])
        assertEquals(listOf("21"), detail.seasons[2]!!.map { it.id })
        // The detail is requested with action then series_id taken from the item, 7 here.
        assertTrue(server.requests.any { it.endsWith("action=get_series_info&series_id=7") })
    }

    @Test fun episodeNumberOrdersNumberedFirst() {
        // Only the title matters to the comparator, so it also serves as the id.
        fun ep(title: String) = Episode(title, title, "", 1)
        val titles = listOf("Finale", "S01E10", "Episode 2", "s1 e03", "EPISODE 001")
        // Numbers are read case-insensitively and with leading zeros: 001 is 1, "s1 e03" is 3,
        // "S01E10" is 10, and "Finale" has none, so it sorts last.
        assertEquals(listOf("EPISODE 001", "Episode 2", "s1 e03", "S01E10", "Finale"),
            titles.map(::ep).sortedWith(EpisodeNumberComparator(repo)).map { it.title })
    }
}
