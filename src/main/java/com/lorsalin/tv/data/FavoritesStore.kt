/*
 * Stores favourites as a set of JSON strings under one DataStore preferences key. The flow decodes
 * and sorts them, toggle adds or removes one item inside a single edit, and isFavourite checks one
 * snapshot.
 */
package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.favDataStore by preferencesDataStore(name = "uzair_favourites")

class FavoritesStore(private val context: Context) {

    private val favKey = stringSetPreferencesKey("favourites")

    // Entries that fail to parse are dropped without error, names sort case-insensitively, and a
    // missing key yields an empty list.
    val favourites: Flow<List<FavoriteItem>> = context.favDataStore.data.map { prefs ->
        prefs[favKey]?.mapNotNull { FavoriteItem.fromJson(it) }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
    }

    suspend fun toggle(item: FavoriteItem) {
        context.favDataStore.edit { prefs ->
            val current = (prefs[favKey] ?: emptySet()).toMutableSet()
            // Matching is by key, not by the whole string, so a favourite whose name or logo
            // changed is still found and removed; that call does not add the new data.
            val existing = current.firstOrNull { FavoriteItem.fromJson(it)?.key == item.key }
            if (existing != null) {
                current.remove(existing)
            } else {
                current.add(item.toJson())
            }
            prefs[favKey] = current
        }
    }

    suspend fun isFavourite(key: String): Boolean {
        val prefs = context.favDataStore.data.first()
        // When no set is stored the chain yields null, and comparing with true turns that into
        // false.
        return prefs[favKey]?.any { FavoriteItem.fromJson(it)?.key == key } == true
    }
}
