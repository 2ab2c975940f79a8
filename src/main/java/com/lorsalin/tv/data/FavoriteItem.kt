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
        // A null logo omits the field; fromJson reads an absent or JSON-null logo back as null.
        val logoField = if (logo != null) ",\"logo\":\"${logo.replace("\\", "\\\\").replace("\"", "")}\"" else ""
        return "{\"key\":\"${key}\",\"type\":\"${type}\",\"name\":\"${ name.replace("\\", "\\\\").replace("\"", "")}\",\"url\":\"${url.replace("\\", "\\\\").replace("\"", "")}\"${logoField}}"
    }

    companion object {
        /**
         * Any malformed text or missing required field yields null, so the store skips that entry.
         */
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
