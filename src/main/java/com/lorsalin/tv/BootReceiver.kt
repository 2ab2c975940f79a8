package com.lorsalin.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorsalin.tv.data.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts MainActivity after the device boots when the auto-start setting (autoBoot) is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the receiver alive while the preference is read.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (AppPreferences.snapshot(context).autoBoot) {
                    context.startActivity(
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }
}
