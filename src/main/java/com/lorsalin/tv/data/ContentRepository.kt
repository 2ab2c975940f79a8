/*
 * Fetches IPTV catalogues over HTTP and turns them into category, live channel, movie and series
 * lists. Sources are an Xtream-style player_api.php endpoint with username and password, or an M3U
 * playlist. The Xtream loaders fetch several JSON arrays in parallel, parse them into items whose
 * stream URLs embed the encoded credentials, drop repeats by favKey, and then attach per-category
 * counts. The M3U loader pairs each #EXTINF line with the URL after it and sorts entries by group
 * title. Series episodes are fetched on demand by loadSeriesDetail, and every request goes through
 * one shared OkHttp client.
 */
package com.lorsalin.tv.data

import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class ContentRepository {

    /**
     * One client, and so one connection pool, serves every request here; a connect over 15 seconds
     * or a read stalled over 30 seconds fails the call with an exception.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun xtreamBase(host: String?, username: String?, password: String?): String? {
        if (host.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) return null
        return "${host.trimEnd('/')}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
    }

    /**
     * Blocks the calling thread. A missing body, malformed JSON or a non-array such as an error
     * object yields an empty array, and the HTTP status is not consulted; exceptions from execute
     * itself, such as timeouts, reach the caller.
     */
    internal fun getJsonArray(url: String): JsonArray {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return JsonArray()
            return try {
                JsonParser.parseString(body).asJsonArray
            } catch (_: Exception) {
                JsonArray()
            }
        }
    }

    /**
     * Like getJsonArray but expects a top-level object, yielding null instead of an empty array;
     * network exceptions still propagate.
     */
    internal fun getJsonObject(url: String): JsonObject? {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return null
            return try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Missing credentials return LoadedContent() before any request is made.
     */
    internal suspend fun loadXtream(host: String?, username: String?, password: String?): LoadedContent {
        val base = xtreamBase(host, username, password) ?: return LoadedContent()
        // xtreamBase returned non-null, so host is non-blank and the !! cannot throw; this is the
        // base for stream URLs, without player_api.php.
        val cleanHost = host!!.trimEnd('/')

        // Each variable is written by exactly one async block and read only after coroutineScope
        // returns.
        var liveCats: List<ContentCategory> = emptyList()
        var liveStreams = JsonArray()
        var vodCats: List<ContentCategory> = emptyList()
        var vodStreams = JsonArray()
        var seriesCats: List<ContentCategory> = emptyList()
        var seriesList = JsonArray()

        // The six requests run concurrently; if one throws, the others are cancelled and the
        // exception leaves this function.
        coroutineScope {
            awaitAll(
                async { liveCats = parseCategories(getJsonArray("$base&action=get_live_categories")) },
                async { liveStreams = getJsonArray("$base&action=get_live_streams") },
                async { vodCats = parseCategories(getJsonArray("$base&action=get_vod_categories")) },
                async { vodStreams = getJsonArray("$base&action=get_vod_streams") },
                async { seriesCats = parseCategories(getJsonArray("$base&action=get_series_categories")) },
                async { seriesList = getJsonArray("$base&action=get_series") }
            )
        }

        val liveChannels = parseLiveChannels(liveStreams, liveCats, cleanHost, username, password)
        val vodItems = parseVodItems(vodStreams, vodCats, cleanHost, username, password)
        val seriesItems = parseSeriesItems(seriesList, seriesCats)

        // Counts come from the parsed, de-duplicated items; e.g. channels in categories "1", "1",
        // "7" against categories 1 and 2 give 1 → 2 and 2 → 0, and "7" adds no category.
        return LoadedContent(
            liveCategories = withCounts(liveCats, liveChannels.map { it.categoryId }),
            liveChannels = liveChannels,
            vodCategories = withCounts(vodCats, vodItems.map { it.categoryId }),
            vodItems = vodItems,
            seriesCategories = withCounts(seriesCats, seriesItems.map { it.categoryId }),
            seriesItems = seriesItems
        )
    }

    /**
     * Live-only form of loadXtream with the same checks; other result fields keep LoadedContent's
     * defaults.
     */
    internal suspend fun loadXtreamLive(host: String?, username: String?, password: String?): LoadedContent {
        val base = xtreamBase(host, username, password) ?: return LoadedContent()
        val cleanHost = host!!.trimEnd('/')

        var liveCats: List<ContentCategory> = emptyList()
        var liveStreams = JsonArray()

        coroutineScope {
            awaitAll(
                async { liveCats = parseCategories(getJsonArray("$base&action=get_live_categories")) },
                async { liveStreams = getJsonArray("$base&action=get_live_streams") }
            )
        }

        val liveChannels = parseLiveChannels(liveStreams, liveCats, cleanHost, username, password)

        return LoadedContent(
            liveCategories = withCounts(liveCats, liveChannels.map { it.categoryId }),
            liveChannels = liveChannels
        )
    }

    /**
     * VOD and series form of loadXtream, making four requests; live fields keep their defaults.
     */
    internal suspend fun loadXtreamVodSeries(host: String?, username: String?, password: String?): LoadedContent {
        val base = xtreamBase(host, username, password) ?: return LoadedContent()
        val cleanHost = host!!.trimEnd('/')

        var vodCats: List<ContentCategory> = emptyList()
        var vodStreams = JsonArray()
        var seriesCats: List<ContentCategory> = emptyList()
        var seriesList = JsonArray()

        coroutineScope {
            awaitAll(
                async { vodCats = parseCategories(getJsonArray("$base&action=get_vod_categories")) },
                async { vodStreams = getJsonArray("$base&action=get_vod_streams") },
                async { seriesCats = parseCategories(getJsonArray("$base&action=get_series_categories")) },
                async { seriesList = getJsonArray("$base&action=get_series") }
            )
        }

        val vodItems = parseVodItems(vodStreams, vodCats, cleanHost, username, password)
        val seriesItems = parseSeriesItems(seriesList, seriesCats)

        return LoadedContent(
            vodCategories = withCounts(vodCats, vodItems.map { it.categoryId }),
            vodItems = vodItems,
            seriesCategories = withCounts(seriesCats, seriesItems.map { it.categoryId }),
            seriesItems = seriesItems
        )
    }

    /**
     * Skips non-objects and elements without stream_id; name and category fall back to "Channel
     * <id>" and "0". URLs look like ".../live/a%20b/pw/101.ts". distinctBy keeps the first item
     * per favKey.
     */
    private fun parseLiveChannels(
        liveStreams: JsonArray,
        liveCats: List<ContentCategory>,
        cleanHost: String,
        username: String?,
        password: String?
    ): List<LiveChannel> =
        liveStreams.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val id = o.intStr("stream_id") ?: return@mapNotNull null
            val name = o.str("name") ?: "Channel $id"
            val catId = o.intStr("category_id") ?: "0"
            // A category_id that no fetched category carries keeps its id but shows
            // "Uncategorized", and withCounts counts it nowhere.
            val catName = liveCats.firstOrNull { it.id == catId }?.name ?: "Uncategorized"
            LiveChannel(
                id = id,
                name = name,
                streamUrl = "$cleanHost/live/${Uri.encode(username)}/${Uri.encode(password)}/$id.ts",
                categoryId = catId,
                categoryName = catName,
                logoUrl = o.str("stream_icon")?.takeIf { it.isNotBlank() },
                epgId = o.str("epg_channel_id")
            )
        }.distinctBy { it.favKey }

    /**
     * Same skip and fallback rules as live channels; stream 42 with extension "mkv" gives
     * ".../movie/a%20b/pw/42.mkv".
     */
    private fun parseVodItems(
        vodStreams: JsonArray,
        vodCats: List<ContentCategory>,
        cleanHost: String,
        username: String?,
        password: String?
    ): List<VodItem> =
        vodStreams.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val id = o.intStr("stream_id") ?: return@mapNotNull null
            val name = o.str("name") ?: "Movie $id"
            val catId = o.intStr("category_id") ?: "0"
            val catName = vodCats.firstOrNull { it.id == catId }?.name ?: "Uncategorized"
            val ext = o.str("container_extension")?.takeIf { it.isNotBlank() } ?: ""
            // The cover prefers a non-blank stream_icon, then a non-blank cover field, else null.
            VodItem(
                id = id,
                name = name,
                streamUrl = "$cleanHost/movie/${Uri.encode(username)}/${Uri.encode(password)}/$id.$ext",
                categoryId = catId,
                categoryName = catName,
                coverUrl = o.str("stream_icon")?.takeIf { it.isNotBlank() }
                    ?: o.str("cover")?.takeIf { it.isNotBlank() },
                plot = o.str("plot"),
                rating = o.str("rating")
            )
        }.distinctBy { it.favKey }

    /**
     * No stream URL here; episodes and their URLs come only from loadSeriesDetail.
     */
    private fun parseSeriesItems(
        seriesList: JsonArray,
        seriesCats: List<ContentCategory>
    ): List<SeriesItem> =
        seriesList.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val id = o.intStr("series_id") ?: return@mapNotNull null
            val name = o.str("name") ?: "Series $id"
            val catId = o.intStr("category_id") ?: "0"
            val catName = seriesCats.firstOrNull { it.id == catId }?.name ?: "Uncategorized"
            SeriesItem(
                id = id,
                name = name,
                categoryId = catId,
                categoryName = catName,
                coverUrl = o.str("cover")?.takeIf { it.isNotBlank() },
                plot = o.str("plot"),
                rating = o.str("rating")
            )
        }.distinctBy { it.favKey }

    /**
     * Keeps object elements with a category_id, naming unnamed ones "Category <id>"; withCounts
     * fills counts in later.
     */
    internal fun parseCategories(arr: JsonArray): List<ContentCategory> =
        arr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val id = o.intStr("category_id") ?: return@mapNotNull null
            val name = o.str("category_name") ?: "Category $id"
            ContentCategory(id, name)
        }

    /**
     * Copies each category with how many items name its id, 0 when none, keeping category order.
     */
    private fun withCounts(
        cats: List<ContentCategory>,
        items: List<String>
    ): List<ContentCategory> {
        val counts = items.groupingBy { it }.eachCount()
        return cats.map { it.copy(count = counts[it.id] ?: 0) }
    }

    /**
     * Runs on the IO dispatcher. Returns null when credentials are missing, the response is not a
     * JSON object, or it has neither an "episodes" nor a "seasons" object.
     */
    suspend fun loadSeriesDetail(
        host: String?,
        username: String?,
        password: String?,
        series: SeriesItem
    ): SeriesDetail? = withContext(Dispatchers.IO) {
        val base = xtreamBase(host, username, password) ?: return@withContext null
        val cleanHost = host!!.trimEnd('/')
        val info = getJsonObject("$base&action=get_series_info&series_id=${series.id}")
            ?: return@withContext null

        // Episodes are keyed by season number under "episodes", or "seasons" as a fallback
        val episodesObj = try {
            // getAsJsonObject gives null when the member is absent and throws for another JSON
            // type, such as an empty array; either case moves on to "seasons".
            info.getAsJsonObject("episodes")
        } catch (_: Exception) {
            null
        } ?: try {
            info.getAsJsonObject("seasons")
        } catch (_: Exception) {
            null
        } ?: return@withContext null

        // Non-integer season keys and non-array values are skipped; the map is sorted at the end,
        // so keys "2", "1" and "extra" yield seasons 1 then 2.
        val seasons = linkedMapOf<Int, MutableList<Episode>>()
        for ((seasonKey, seasonVal) in episodesObj.entrySet()) {
            val seasonNum = seasonKey.toIntOrNull() ?: continue
            if (!seasonVal.isJsonArray) continue
            for (epEl in seasonVal.asJsonArray) {
                if (!epEl.isJsonObject) continue
                val o = epEl.asJsonObject
                // Episodes need an id; URLs take the form
                // ".../series/<user>/<password>/<id>.<ext>", and the cover prefers cover_big, then
                // movie_image.
                val epId = o.intStr("id") ?: continue
                val title = o.str("title") ?: "Episode $epId"
                val ext = o.str("container_extension")?.takeIf { it.isNotBlank() } ?: ""
                seasons.getOrPut(seasonNum) { mutableListOf() }.add(
                    Episode(
                        id = epId,
                        title = title,
                        streamUrl = "$cleanHost/series/${Uri.encode(username)}/${Uri.encode(password)}/$epId.$ext",
                        season = seasonNum,
                        coverUrl = o.str("cover_big")?.takeIf { it.isNotBlank() }
                            ?: o.str("movie_image")?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }

        // Each season's episodes are ordered by EpisodeNumberComparator, which is given this
        // repository.
        SeriesDetail(
            item = series,
            seasons = seasons.toSortedMap().mapValues { (_, eps) ->
                eps.sortedWith(EpisodeNumberComparator(this@ContentRepository))
            }
        )
    }

    /**
     * The "episode N" form wins over "SxxEyy", ignoring case and leading zeros: "Episode 007"
     * gives 7, "Show S02E05" gives 5, "S01E02 Episode 10" gives 10, "Ep 3" gives null.
     */
    internal fun episodeNumber(title: String): Int? {
        Regex("(?i)episode\\s*0*(\\d+)").find(title)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("(?i)s\\d+\\s*e0*(\\d+)").find(title)?.let { return it.groupValues[1].toIntOrNull() }
        return null
    }

    /**
     * Not a suspend function, so it blocks its caller. A blank url, or any exception while
     * executing the request, yields LoadedContent().
     */
    internal fun loadM3u(url: String?): LoadedContent {
        if (url.isNullOrBlank()) return LoadedContent()
        val request = Request.Builder().url(url).build()
        val body = try {
            http.newCall(request).execute().use { it.body?.string() }
        } catch (_: Exception) {
            null
        } ?: return LoadedContent()

        val live = mutableListOf<LiveChannel>()
        val vod = mutableListOf<VodItem>()
        val series = mutableListOf<SeriesItem>()

        val lines = body.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            // Only #EXTINF lines start an entry; other lines are passed over by the i++ below.
            if (line.startsWith("#EXTINF")) {
                val attrs = mutableMapOf<String, String>()
                val attrRegex = Regex("([\\w-]+)=\"([^\"]*)\"")
                // Keys are lowercased, so tvg-id="x" group-title="Movies" gives {"tvg-id": "x",
                // "group-title": "Movies"} whatever their case.
                attrRegex.findAll(line).forEach { m -> attrs[m.groupValues[1].lowercase()] = m.groupValues[2] }
                val group = attrs["group-title"] ?: ""
                // The name is the text after the first comma, else tvg-name, else "Channel".
                val name = line.substringAfter(",", "").trim().ifBlank { attrs["tvg-name"] ?: "Channel" }
                // The stream URL is the next non-empty line that is not a directive
                var j = i + 1
                var streamUrl: String? = null
                // Directives before the URL are skipped, including a later #EXTINF, which is then
                // not parsed as its own entry.
                while (j < lines.size) {
                    val next = lines[j].trim()
                    if (next.isNotEmpty() && !next.startsWith("#")) {
                        streamUrl = next
                        break
                    }
                    j++
                }
                // With i on the URL line, the closing i++ steps past it; if no URL was found, j
                // equals lines.size and the loop ends.
                i = j
                if (streamUrl.isNullOrBlank()) continue

                val groupLower = group.lowercase()
                val logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
                val tvgId = attrs["tvg-id"]
                // A blank group files the entry under id "other" named "Other"; otherwise the
                // group title is both id and name.
                val categoryId = group.ifBlank { "other" }
                val categoryName = group.ifBlank { "Other" }

                when {
                    // Series words are checked first, so "Movie Series" counts as series; anything
                    // matching no list is live. The stream URL doubles as the id.
                    groupLower.contains("series") || groupLower.contains("serial") -> {
                        series.add(
                            SeriesItem(
                                id = streamUrl,
                                name = name,
                                categoryId = categoryId,
                                categoryName = categoryName,
                                coverUrl = logo,
                                url = streamUrl
                            )
                        )
                    }
                    groupLower.contains("movie") || groupLower.contains("film") ||
                        groupLower.contains("vod") -> {
                        vod.add(
                            VodItem(
                                id = streamUrl,
                                name = name,
                                streamUrl = streamUrl,
                                categoryId = categoryId,
                                categoryName = categoryName,
                                coverUrl = logo
                            )
                        )
                    }
                    else -> {
                        live.add(
                            LiveChannel(
                                id = streamUrl,
                                name = name,
                                streamUrl = streamUrl,
                                categoryId = categoryId,
                                categoryName = categoryName,
                                logoUrl = logo,
                                epgId = tvgId
                            )
                        )
                    }
                }
            }
            i++
        }

        // Counts each category id in use and sorts largest first; e.g. "News", "Sports", "News"
        // gives News (2) then Sports (1).
        fun catsOf(items: List<String>, names: Map<String, String>): List<ContentCategory> =
            items.groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }
                .map { ContentCategory(it.key, names[it.key] ?: it.key, it.value) }

        // Repeats are dropped by favKey before categories are counted, so counts match the
        // returned lists.
        val liveUnique = live.distinctBy { it.favKey }
        val vodUnique = vod.distinctBy { it.favKey }
        val seriesUnique = series.distinctBy { it.favKey }

        val liveNames = liveUnique.associate { it.categoryId to it.categoryName }
        val vodNames = vodUnique.associate { it.categoryId to it.categoryName }
        val seriesNames = seriesUnique.associate { it.categoryId to it.categoryName }

        return LoadedContent(
            liveCategories = catsOf(liveUnique.map { it.categoryId }, liveNames),
            liveChannels = liveUnique,
            vodCategories = catsOf(vodUnique.map { it.categoryId }, vodNames),
            vodItems = vodUnique,
            seriesCategories = catsOf(seriesUnique.map { it.categoryId }, seriesNames),
            seriesItems = seriesUnique
        )
    }
}
