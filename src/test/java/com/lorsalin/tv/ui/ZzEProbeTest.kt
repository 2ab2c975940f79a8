package com.lorsalin.tv.ui

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class ZzEProbeTest : SettingsBase() {
    @Test fun d_parental() {
        show(); open("Parental lock")
        val main = Thread.currentThread()
        Thread {
            repeat(3) { i -> Thread.sleep(4000L + i * 1500); println("PROBE STACK $i\n" + main.stackTrace.take(45).joinToString("\n")) }
        }.start()
        try { rule.waitUntil(15_000) { rule.onAllNodesWithText("Close").fetchSemanticsNodes().isNotEmpty() }; rule.waitUntil(15_000) { rule.onAllNodesWithText("New PIN").fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("PROBE FAIL $e") }
    }
}
