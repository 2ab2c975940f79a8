/*
 * Shows the device ID and device key from the activation UI state as two copyable boxes side by
 * side. Each box's copy handler puts its value on the clipboard. It then tells the view model
 * which field was copied with a tag, "id" or "key". A box shows as copied when the state's
 * copiedField equals its own tag. Compact mode shrinks padding, spacing and corner radius, and TV
 * mode uses larger icons.
 */
package com.lorsalin.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.lorsalin.tv.ui.theme.uzairRed

/**
 * Callers pass the state holder, not a snapshot, so each copy handler reads the ID or key that is
 * current when it is clicked.
 */
@Composable
internal fun ActivationRowContent(
    compact: Boolean,
    valueSize: TextUnit,
    state: State<ActivationUiState>,
    isTv: Boolean,
    clipboard: ClipboardManager,
    viewModel: ActivationViewModel
) {
    // Compact mode uses 8.dp padding and 12.dp gaps between boxes; otherwise both are 20.dp.
    Row(
        modifier = Modifier.padding(if (compact) 8.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The "id" tag checked for the copied flag must match the one passed to setCopied, or this
        // box never shows as copied. weight(1f) on both boxes splits the row width evenly.
        CopyBox(
            label = stringResource(R.string.device_id_label),
            value = state.value.deviceId,
            leadingIcon = {
                Icon(
                    painterResource(R.drawable.ic_device_id),
                    null,
                    modifier = Modifier.size(if (isTv) 36.dp else 30.dp),
                    tint = uzairRed
                )
            },
            copied = state.value.copiedField == "id",
            onCopy = {
                clipboard.setText(AnnotatedString(state.value.deviceId))
                viewModel.setCopied("id")
            },
            valueFontSize = valueSize,
            cornerRadius = if (compact) 10.dp else 16.dp,
            modifier = Modifier.weight(1f)
        )
        // Works like the device ID box but uses the "key" tag and the built-in key icon instead of
        // a drawable resource.
        CopyBox(
            label = stringResource(R.string.device_key_label),
            value = state.value.deviceKey,
            leadingIcon = {
                Icon(
                    Icons.Filled.VpnKey,
                    null,
                    modifier = Modifier.size(if (isTv) 36.dp else 30.dp),
                    tint = uzairRed
                )
            },
            copied = state.value.copiedField == "key",
            onCopy = {
                clipboard.setText(AnnotatedString(state.value.deviceKey))
                viewModel.setCopied("key")
            },
            valueFontSize = valueSize,
            cornerRadius = if (compact) 10.dp else 16.dp,
            modifier = Modifier.weight(1f)
        )
    }
}
