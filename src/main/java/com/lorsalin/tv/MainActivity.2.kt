package com.lorsalin.tv

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Plays two short tones, blocking the calling thread for about 390 ms.
 */
private fun playIntroChime() {
    var tone: ToneGenerator? = null
    try {
        tone = ToneGenerator(AudioManager.STREAM_MUSIC, 40)
        tone.startTone(ToneGenerator.TONE_DTMF_5, 130)
        // startTone returns at once, so wait past the 130 ms tone before starting the next one.
        Thread.sleep(190)
        tone.startTone(ToneGenerator.TONE_DTMF_8, 180)
        Thread.sleep(200)
    } catch (_: Exception) {
    } finally {
        // Release in finally so the ToneGenerator is freed even when construction or playback
        // throws.
        try { tone?.release() } catch (_: Exception) {}
    }
}
