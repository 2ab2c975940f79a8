package com.lorsalin.tv.data

/**
 * Current persisted player-engine preferences.
 *
 * The three `*Engine` fields select the per-content-type engine used by the
 * player: live channels, VOD, and series each carry their own value. The
 * `liveStreamType` field selects the stream format for live channels.
 */
data class PlayerSettingsState(
    val liveEngine: String = "exo",
    val vodEngine: String = "exo",
    val seriesEngine: String = "exo",
    val liveStreamType: String = "ts",
)
