/*
 * Models an update download: not started, waiting for install permission, in progress with byte
 * counts, finished, or failed with a message.
 */
package com.lorsalin.tv

sealed interface UpdateDownloadState {
    data object NotStarted : UpdateDownloadState
    data object NeedsInstallPermission : UpdateDownloadState
    data class Downloading(val progress: Float, val downloadedBytes: Long, val totalBytes: Long) : UpdateDownloadState
    data object Downloaded : UpdateDownloadState
    data class Failed(val message: String) : UpdateDownloadState
}
