@file:JvmName("ParentalStoreKt")

package com.lorsalin.tv.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.core.DataStore

/** Parental PIN hash ka local DataStore. */
internal val Context.parentalStore: DataStore<Preferences> by preferencesDataStore(name = "uzair_parental")
