/*
 * Shows an app update prompt as a Compose alert dialog whose body text and single confirm action
 * follow the current UpdateDownloadState. The dialog holds no download logic: each button only
 * calls one of the caller's callbacks, and the dialog changes only when the caller passes a new
 * downloadState. While the state is Downloading, back, an outside tap and the Later button are all
 * unavailable, so the dialog cannot be closed from here until the state moves on. Every button
 * gets the same white focus border from dialogFocusRing, so the user can see which one a DPAD
 * remote will press.
 */
package com.lorsalin.tv

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairGreen
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary
import kotlin.math.roundToInt

/**
 * The caller supplies the update details and the download state, and owns every state change.
 * onNow starts the update, onInstall installs the downloaded file, onOpenSettings leads to the
 * install permission, onRetry repeats after a failure, and onLater closes the prompt.
 */
@Composable
fun AppUpdateDialog(
    info: UpdateInfo,
    downloadState: UpdateDownloadState,
    onLater: () -> Unit,
    onNow: () -> Unit,
    onInstall: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    // This flag drives three dismiss paths at once: onDismissRequest, back press and the Later
    // button. Changing it changes whether a running download can be left.
    val downloading = downloadState is UpdateDownloadState.Downloading
    // Outside taps never dismiss, even when idle, so the prompt can only be left through back or
    // Later. While downloading, back is disabled and onDismissRequest ignores any other request.
    AlertDialog(
        onDismissRequest = { if (!downloading) onLater() },
        properties = DialogProperties(dismissOnBackPress = !downloading, dismissOnClickOutside = false),
        title = {
            Column {
                Text(
                    stringResource(R.string.update_title),
                    color = uzairText,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
                // Version name is inserted into the update_version format string, under the title
                // in the accent color.
                Text(
                    stringResource(R.string.update_version, info.versionName),
                    color = uzairGold,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
            }
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // Scrollable if the message is long — DPAD scrolls the column.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 120.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // An empty or whitespace-only message falls back to the default resource text,
                    // so the body is never blank.
                    Text(
                        info.message.ifBlank { stringResource(R.string.update_default_message) },
                        color = uzairTextSecondary,
                        fontSize = 15.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Only these four states add a status line under the message. NotStarted and any
                // other state fall to the else branch and show just the message and spacer.
                when (downloadState) {
                    is UpdateDownloadState.Downloading -> {
                        // progress is passed through as the fraction the indicator draws, so the
                        // bar and the percentage below come from the same value.
                        LinearProgressIndicator(
                            progress = downloadState.progress,
                            modifier = Modifier.fillMaxWidth(),
                            color = uzairRed,
                            trackColor = uzairCardEdge,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Percentage is the fraction times 100, rounded: a progress of 0.456 gives
                        // 45.6 and shows 46. Both byte counts go through AppUpdate.formatBytes.
                        Text(
                            stringResource(
                                R.string.update_downloading_status,
                                (downloadState.progress * 100).roundToInt(),
                                AppUpdate.formatBytes(downloadState.downloadedBytes),
                                AppUpdate.formatBytes(downloadState.totalBytes),
                            ),
                            color = uzairText,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                    }
                    is UpdateDownloadState.Downloaded -> {
                        Text(
                            stringResource(R.string.update_download_complete),
                            color = uzairGreen,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                    }
                    is UpdateDownloadState.Failed -> {
                        // The failure text is shown as given, not from a string resource, so its
                        // wording depends on whoever built the Failed state.
                        Text(downloadState.message, color = uzairText, fontSize = 15.sp)
                    }
                    is UpdateDownloadState.NeedsInstallPermission -> {
                        // Explains that installing needs a permission. The matching confirm button
                        // sends the user to settings through onOpenSettings.
                        Text(
                            stringResource(R.string.update_install_permission),
                            color = uzairText,
                            fontSize = 15.sp,
                        )
                    }
                    else -> Unit
                }
            }
        },
        confirmButton = {
            // One confirm button per state. While downloading it is shown disabled, keeping its
            // enabled colors, and does nothing.
            when (downloadState) {
                is UpdateDownloadState.NotStarted -> {
                    // Idle state: the only action that starts the download path, through onNow.
                    Button(
                        onClick = onNow,
                        modifier = Modifier.dialogFocusRing(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = uzairRed,
                            contentColor = uzairText,
                        ),
                    ) { Text(stringResource(R.string.update_now)) }
                }
                is UpdateDownloadState.Downloading -> {
                    // With Later hidden, this is the only button left while downloading, so
                    // nothing in the dialog can act until the state changes.
                    Button(
                        onClick = {},
                        modifier = Modifier.dialogFocusRing(),
                        enabled = false,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = uzairRed,
                            contentColor = uzairText,
                            disabledContainerColor = uzairRed,
                            disabledContentColor = uzairText,
                        ),
                    ) { Text(stringResource(R.string.update_downloading)) }
                }
                is UpdateDownloadState.Downloaded -> {
                    // Shown once the file is downloaded. onInstall hands off to the caller, and
                    // the dialog stays open until the state or visibility changes.
                    Button(
                        onClick = onInstall,
                        modifier = Modifier.dialogFocusRing(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = uzairRed,
                            contentColor = uzairText,
                        ),
                    ) { Text(stringResource(R.string.update_install)) }
                }
                is UpdateDownloadState.NeedsInstallPermission -> {
                    // Replaces Install when the install permission is missing. After returning
                    // from settings, the caller must move the state on for Install to show again.
                    Button(
                        onClick = onOpenSettings,
                        modifier = Modifier.dialogFocusRing(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = uzairRed,
                            contentColor = uzairText,
                        ),
                    ) { Text(stringResource(R.string.update_open_settings)) }
                }
                is UpdateDownloadState.Failed -> {
                    // A failed download offers retry through onRetry, and Later stays available
                    // since the state is not Downloading.
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.dialogFocusRing(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = uzairRed,
                            contentColor = uzairText,
                        ),
                    ) { Text(stringResource(R.string.update_retry)) }
                }
            }
        },
        dismissButton = {
            // "Later" is hidden while downloading.
            if (!downloading) {
                // Same focus ring as the confirm buttons, so focus stays visible when the remote
                // moves between the two.
                OutlinedButton(
                    onClick = onLater,
                    modifier = Modifier.dialogFocusRing(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = uzairText),
                ) { Text(stringResource(R.string.update_later)) }
            }
        },
        containerColor = uzairCard,
    )
}

// Remote-friendly, always-visible focus indicator applied to every dialog button.
@Composable
private fun Modifier.dialogFocusRing(): Modifier {
    // remember is keyed to each call site, so every button that applies this modifier tracks its
    // own focus flag.
    var focused by remember { mutableStateOf(false) }
    // When unfocused the border is zero width and transparent, so nothing is drawn, but the border
    // modifier stays in the chain in both states.
    val borderWidth = if (focused) 3.dp else 0.dp
    val borderColor = if (focused) Color.White else Color.Transparent
    // onFocusChanged sits before the button's own clickable, so it sees that focus target's changes
    // and the button stays a single focus stop.
    return this
        .onFocusChanged { focused = it.isFocused }
        .border(borderWidth, borderColor, RoundedCornerShape(16.dp))
}
