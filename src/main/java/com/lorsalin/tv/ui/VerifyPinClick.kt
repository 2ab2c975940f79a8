/*
 * Verifies an entered four-character PIN against ParentalStore inside a coroutine, setting busy
 * for the duration of the check. On success it moves step to "manage"; otherwise it reports a
 * wrong PIN through message.
 */
package com.lorsalin.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorsalin.tv.data.ParentalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerifyPinClick(
    private val scope: CoroutineScope,
    private val currentPin: MutableState<String>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val step: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (currentPin.value.length != 4) {
            message.value = "Enter the 4-digit PIN."
            return
        }
        busy.value = true
        scope.launch {
            // Any exception from checkPin counts as a wrong PIN, so busy is still reset below and
            // the user sees the retry message.
            val ok = try {
                ParentalStore.checkPin(context, currentPin.value)
            } catch (e: Exception) {
                false
            }
            busy.value = false
            if (ok) {
                step.value = "manage"
                // Clears any earlier error text so the manage step starts without a stale message.
                message.value = null
            } else {
                message.value = "Wrong PIN. Try again."
            }
        }
    }
}
