/*
 * Callback that stores each received volume percentage unchanged in the given Compose state.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

internal class VolumePctSetter(private val volumePctState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        volumePctState.value = pct
    }
}
