package com.lorsalin.tv.data

/**
 * Defaults must stay equal to the fallbacks in AppPreferences.flow.
 */
data class AppPreferencesState(
    val autoBoot: Boolean = false,
    val introSound: Boolean = true,
    /**
     * Ids of the categories the user has chosen to hide.
     */
    val hiddenCategoryIds: Set<String> = emptySet(),
    /**
     * Ids of the individual channels the user has chosen to hide.
     */
    val hiddenChannelIds: Set<String> = emptySet()
)
