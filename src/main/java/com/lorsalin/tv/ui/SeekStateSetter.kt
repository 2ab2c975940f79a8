/*
 * Writes a seek preview target and its delta into two Compose states in one call. Passing null
 * stores null in that state.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

internal class SeekStateSetter(
    private val seekPreviewMsState: MutableState<Long?>,
    private val seekDeltaMsState: MutableState<Long?>,
) : (Long?, Long?) -> Unit {
    override fun invoke(target: Long?, delta: Long?) {
        seekPreviewMsState.value = target
        seekDeltaMsState.value = delta
    }
}
