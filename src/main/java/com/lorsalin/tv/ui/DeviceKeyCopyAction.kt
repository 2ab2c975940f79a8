/*
 * Passes the label "Device Key" and the state's device key, read at invocation, to the copy
 * callback.
 */
package com.lorsalin.tv.ui

import com.lorsalin.tv.ActivationUiState

class DeviceKeyCopyAction(
    private val onCopy: (String, String) -> Unit,
    private val state: ActivationUiState,
) : () -> Unit {
    override fun invoke() { onCopy("Device Key", state.deviceKey) }
}
