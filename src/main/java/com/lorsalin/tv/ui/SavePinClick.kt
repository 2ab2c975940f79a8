/*
 * Saves a new PIN on click once newPin is four characters long and matches confirmPin. The PIN is
 * stored through ParentalStore in a launched coroutine.
 */
package com.lorsalin.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorsalin.tv.data.ParentalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SavePinClick(
    private val scope: CoroutineScope,
    private val newPin: MutableState<String>,
    private val confirmPin: MutableState<String>,
    private val context: Context,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // For example, "1234" with confirmation "1243" fails on inequality, and "123" with "123"
        // fails on length.
        if (newPin.value.length != 4 || newPin.value != confirmPin.value) {
            message.value = "Both PINs must match and be exactly 4 digits."
            return
        }
        scope.launch {
            ParentalStore.setPin(context, newPin.value)
            message.value = "PIN saved."
        }
    }
}
