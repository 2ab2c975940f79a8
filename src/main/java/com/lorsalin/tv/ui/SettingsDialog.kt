/*
 * Lists twelve constants, each naming one kind of settings dialog.
 */
package com.lorsalin.tv.ui

internal enum class SettingsDialog {
    NETWORK, PARENTAL, HIDE_CATEGORY, MANAGE_CHANNELS, DEVICE, PLAYBACK, AUDIO_DIAG,
    POSTER_DIAG, CONTENT_MODE, LIVE_PLAYER, VOD_PLAYER, STREAM_TYPE
}
