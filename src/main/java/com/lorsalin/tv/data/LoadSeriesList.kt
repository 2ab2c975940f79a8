package com.lorsalin.tv.data

/**
 * Returns the raw array, without category parsing.
 */
internal fun ContentRepository.loadSeriesList(base: String): com.google.gson.JsonArray? {
        return getJsonArray("$base&action=get_series")
    }
