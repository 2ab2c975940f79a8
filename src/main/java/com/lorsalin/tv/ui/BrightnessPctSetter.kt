/*
 * Adapts a Compose MutableState into an (Int) -> Unit callback that stores each brightness
 * percentage unchanged.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.MutableState

internal class BrightnessPctSetter(private val brightnessPctState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        brightnessPctState.value = pct
    }
}
