/*
 * Click callback that sets the shared dismissed state to true; repeated clicks leave it true.
 */
package com.lorsalin.tv

import androidx.compose.runtime.MutableState

internal class HomeDismissAnnouncementClick(private val announcementDismissed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        announcementDismissed.value = true
    }
}
