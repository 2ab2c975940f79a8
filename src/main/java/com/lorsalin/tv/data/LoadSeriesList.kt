package com.lorsalin.tv.data

/**
 * Returns the raw array, which may be null, without category parsing.
 */
internal fun ContentRepository.loadSeriesList(base: String): com.google.gson.JsonArray? {
        val arr = getJsonArray("$base&action=get_series")

        return arr
    }
