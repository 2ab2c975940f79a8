/*
 * Saves the current selection set, then closes.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

class HideCategorySaveAction(
    private val onSave: (Set<String>) -> Unit,
    private val onClose: () -> Unit,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Save runs before close, using the set held at the moment of invocation.
        onSave(selectedState.value)
        onClose()
    }
}
