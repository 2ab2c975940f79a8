/*
 * Starts the app full-screen and, off the main thread, may play a short two-tone chime while the
 * themed Compose content is shown. System bars stay hidden and reappear only briefly after a
 * swipe. The preference read and the blocking sleeps run in an IO coroutine whose errors are
 * swallowed, so a failure there never stops startup.
 */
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
import android.media.AudioManager
import android.media.ToneGenerator

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Play the intro chime when the introSound preference is on
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
            .launch {
                try {
                    if (AppPreferences.snapshot(applicationContext).introSound) playIntroChime()
                } catch (_: Exception) {}
            }
        setContent { LorsaLinTheme { MainActivityContent() } }
    }
}

internal fun playIntroChime() {
    var tone: ToneGenerator? = null
    try {
        tone = ToneGenerator(AudioManager.STREAM_MUSIC, 40)
        tone.startTone(ToneGenerator.TONE_DTMF_5, 130)
        // Wait past the first 130 ms tone so starting the second does not cut it short.
        Thread.sleep(190)
        tone.startTone(ToneGenerator.TONE_DTMF_8, 180)
        Thread.sleep(200)
    } catch (_: Exception) {
    } finally {
        // Released in finally so the generator is freed even when a tone or sleep throws.
        try { tone?.release() } catch (_: Exception) {}
    }
}
