package com.lorsalin.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (start.sh runs it, not the test suite): launches MainActivity with
 * UzairKhanApp under Robolectric against the panel that lorsalin.panel.url names, lets the intro
 * finish and the activation screen load on a TV-sized screen, then prints the screen's texts and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.mainClock.advanceTimeBy(2_000)
        app.waitUntil(20_000) {
            app.onAllNodesWithText("Status", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        app.waitUntil(20_000) {
            app.onAllNodesWithText("…", substring = true).fetchSemanticsNodes().isEmpty()
        }
        println(app.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.screenshot") ?: "target/start.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
