/*
 * Null-tolerant string readers for Gson objects: missing, JSON-null or non-convertible values
 * yield null.
 */
package com.lorsalin.tv.data

import com.google.gson.JsonObject

internal fun JsonObject.str(key: String): String? =
    if (has(key) && !get(key).isJsonNull) try { get(key).asString } catch (_: Exception) { null }
    else null

internal fun JsonObject.intStr(key: String): String? = str(key)
