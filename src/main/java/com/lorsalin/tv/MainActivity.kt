package com.lorsalin.tv

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.ui.theme.LorsaLinTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out behind the system bars, which are then hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars for a moment; they hide again on their own.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Play the intro chime when the introSound preference is on
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
            .launch {
                // A failed preference read or chime is swallowed so startup never crashes.
                try {
                    // Runs on every onCreate, including when the activity is recreated.
                    val snap = AppPreferences.snapshot(applicationContext)
                    if (snap.introSound) playIntroChime()
                } catch (_: Exception) {}
            }
        // Not waiting for the chime coroutine, so the UI appears without delay.
        setContent { LorsaLinTheme { AppRoot() } }
    }
}
