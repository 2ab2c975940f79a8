/*
 * Holds one saved favourite and converts it to and from a single JSON string, building the text by
 * hand on write and parsing it with Gson on read. This lets each item be stored as one string in a
 * set.
 */
package com.lorsalin.tv.data

import com.google.gson.JsonParser

data class FavoriteItem(
    val key: String,
    val type: String,
    val name: String,
    val url: String,
    val logo: String? = null
) {
    fun toJson(): String {
        // A null logo leaves the field out entirely, so fromJson finds no "logo" member and reads
        // it back as null.
        val logoField = if (logo != null) ",\"logo\":\"${logo.jsonText()}\"" else ""
        return "{\"key\":\"${key}\",\"type\":\"${type}\",\"name\":\"${ name.jsonText()}\",\"url\":\"${url.jsonText()}\"${logoField}}"
    }

    /** Backslashes are escaped and quotes dropped, so the text stays one JSON string. */
    private fun String.jsonText() = replace("\\", "\\\\").replace("\"", "")

    companion object {
        // Any failure, whether the text is not an object or a required field is missing, gives
        // null instead of an exception, so callers can drop bad entries with mapNotNull.
        fun fromJson(json: String): FavoriteItem? {
            return try {
                val obj = JsonParser.parseString(json).asJsonObject
                FavoriteItem(
                    key  = obj["key"].asString,
                    type = obj["type"].asString,
                    name = obj["name"].asString,
                    url  = obj["url"].asString,
                    logo = if (obj.has("logo") && !obj["logo"].isJsonNull) obj["logo"].asString else null
                )
            } catch (_: Exception) { null }
        }
    }
}
