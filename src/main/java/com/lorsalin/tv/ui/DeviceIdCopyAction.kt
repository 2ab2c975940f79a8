/*
 * Passes the label "Device ID" and the state's device id, read at invocation, to the copy
 * callback.
 */
package com.lorsalin.tv.ui

import com.lorsalin.tv.ActivationUiState

class DeviceIdCopyAction(
    private val onCopy: (String, String) -> Unit,
    private val state: ActivationUiState,
) : () -> Unit {
    override fun invoke() { onCopy("Device ID", state.deviceId) }
}
