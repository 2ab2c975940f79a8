/*
 * Launches a coroutine on the given scope that clears the stored PIN through ParentalStore. It
 * then shows a removal message and returns the PIN flow to the "set" step with both entry fields
 * blank.
 */
package com.lorsalin.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorsalin.tv.data.ParentalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearPinAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val message: MutableState<String?>,
    private val step: MutableState<String>,
    private val newPin: MutableState<String>,
    private val confirmPin: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ParentalStore.clearPin(context)
            // These state updates run only after clearPin returns.
            message.value = "PIN removed."
            step.value = "set"
            newPin.value = ""
            confirmPin.value = ""
        }
    }
}
