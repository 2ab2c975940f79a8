/*
 * Supplies Settings UI tests with a fake content-mode endpoint and a shared base class, then
 * drives each Settings entry and checks what the stores and the clipboard hold. Each SettingsBase
 * instance starts its own local server. On that server check.php always reports a pending device,
 * and content_mode.php is answered by a ModePanel. models() or show() must run before activation
 * or content is read, because both are lateinit. Tests open entries by their text, then either
 * wait for text to appear or poll a preference snapshot until it matches.
 */
package com.lorsalin.tv.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorsalin.tv.ActivationViewModel
import com.lorsalin.tv.MainActivity
import com.lorsalin.tv.TestServer
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.AudioDiag
import com.lorsalin.tv.data.ContentCategory
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.ParentalStore
import com.lorsalin.tv.data.PlaybackEvent
import com.lorsalin.tv.data.PlaybackTelemetry
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.createPanelApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The panel's content_mode.php for tests: one device, adult needs the code, a switch may be queued. */
class ModePanel(var mode: String = "family", var code: String? = null, var queue: Boolean = false) {
    /**
     * Dispatches on the "action" parameter. Any action other than set_code and switch returns the
     * status: the mode, code_set as 1 or 0, and switch_enabled fixed at 1.
     */
    fun answer(p: Map<String, String>): String = when (p["action"]) {
        "set_code" -> { code = p["code"]; """{"result":"ok"}""" }
        "switch" -> when {
            // Only an adult target checks the code. If no code has been set, a request that sends
            // no code is equal to it (null against null) and goes through.
            p["target"] == "adult" && p["code"] != code -> """{"result":"wrong_code"}"""
            // A queued switch answers with the target as pending and job 7, and leaves mode as it
            // is.
            queue -> """{"result":"ok","pending":"${p["target"]}","job":7}"""
            else -> { mode = p["target"]!!; """{"result":"ok","mode":"$mode"}""" }
        }
        else -> """{"result":"ok","mode":"$mode","code_set":${if (code != null) 1 else 0},"switch_enabled":1}"""
    }
}

/**
 * Settings as MainActivityContent shows it behind activation: SettingsScreen rendered with both
 * view models, whose panel is a local test server (the device stays pending there).
 */
open class SettingsBase {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    val modes = ModePanel()
    /**
     * The route handlers are registered before start(), and each test instance has its own server,
     * which closePanel shuts down.
     */
    val panel = TestServer().apply {
        json("/api/check.php") { """{"status":"pending"}""" }
        json("/api/content_mode.php") { modes.answer(it) }
    }.start().asPanel()
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned by models(); reading it earlier throws.
     */
    lateinit var activation: ActivationViewModel
    lateinit var content: ContentViewModel

    @After fun closePanel() = panel.close()

    /** Renders Settings once both view models have loaded; [loaded] stands in for the playlist. */
    @Suppress("UNCHECKED_CAST")
    fun show(loaded: LoadedContent? = null) {
        models()
        if (loaded != null) {
            // The view model's private state flow is replaced by reflection, so the given lineup
            // stands in for a loaded playlist. This happens after models() has waited for the view
            // model's own load to finish.
            val f = ContentViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }
            (f.get(content) as MutableStateFlow<ContentUiState>).value = ContentUiState(loaded = true, content = loaded)
        }
        rule.setContent { SettingsScreen(activation, viewModel = content, onBack = {}) }
    }

    fun models() {
        activation = ActivationViewModel(app)
        content = ContentViewModel(app)
        // Both view models load on other threads, so the test pumps the main looper until content
        // is loaded and activation has stopped loading.
        settle { content.state.value.loaded && !activation.uiState.value.loading }
    }

    /**
     * Scrolls first because the entry may lie outside the 1280x720 viewport.
     */
    fun open(entry: String) = rule.onNodeWithText(entry).performScrollTo().performClick()
    fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Polls for up to 10 s until at least one node shows the text, or contains it when substring
     * is true.
     */
    fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Runs the suspend check to completion with runBlocking on each poll, so store reads can be
     * polled like plain conditions.
     */
    fun until(check: suspend () -> Boolean) = settle { runBlocking { check() } }

    /** Runs the main looper until [done] holds (the panel and the stores answer on other threads). */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // After 10 s this throws IllegalStateException("timed out") and fails the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks posted to the main looper, such as results posted back from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SettingsScreenTest : SettingsBase() {
    /**
     * Three live categories with ids 1 to 3, and two channels that both belong to category 1.
     */
    private val lineup = LoadedContent(
        liveCategories = listOf(ContentCategory("1", "News"), ContentCategory("2", "Sport"), ContentCategory("3", "Kids")),
        liveChannels = listOf(LiveChannel("10", "BBC", "http://s/10.ts", "1", "News"), LiveChannel("11", "CNN", "http://s/11.ts", "1", "News")),
    )

    @Test fun networkShowsWhetherThePanelWasReachedAndChecksAgain() {
        var up = false
        // Replaces the pending route. Each request reads `up` when it arrives, so the first check
        // gets 500 and later ones get 200.
        panel.route("/api/check.php") { TestServer.Reply("""{"status":"pending"}""".toByteArray(), if (up) 200 else 500) }
        show()
        open("Network")
        waitText("Not connected to the panel")
        up = true
        // The new request finds `up` set and gets 200.
        click("Check again")
        waitText("Connected to the panel")
    }

    // The PIN and code dialogs hang Compose's idling under Robolectric once a text field shows, so
    // their jobs run through the same handlers and calls the dialogs wire up.
    @Test fun parentalSetsVerifiesChangesAndRemovesThePin() {
        runBlocking { ParentalStore.clearPin(app) }
        val scope = CoroutineScope(Dispatchers.IO)
        val newPin = mutableStateOf(""); val confirm = mutableStateOf(""); val current = mutableStateOf("")
        val message = mutableStateOf<String?>(null); val step = mutableStateOf("verify"); val busy = mutableStateOf(false)
        NewPinDigitsFilter(DigitsOnlyFilter, newPin)("1234"); ConfirmPinDigitsFilter(DigitsOnlyFilter, confirm)("1234")
        SavePinClick(scope, newPin, confirm, app, message)()
        settle { message.value == "PIN saved." }
        current.value = "1234"
        VerifyPinClick(scope, current, message, busy, app, step)()
        // The right PIN moves the dialog from verify to manage.
        settle { step.value == "manage" }
        ChangeNewPinDigitsFilter(DigitsOnlyFilter, newPin)("5678"); ChangeConfirmPinDigitsFilter(DigitsOnlyFilter, confirm)("5678")
        ChangePinClick(scope, newPin, confirm, app, message)()
        settle { message.value == "PIN changed." }
        assertTrue(runBlocking { ParentalStore.checkPin(app, "5678") })
        ClearPinAction(scope, app, message, step, newPin, confirm)()
        settle { message.value == "PIN removed." }
        // Removing the PIN sends the dialog back to the "set" step and empties both fields.
        assertEquals(listOf("set", "", ""), listOf(step.value, newPin.value, confirm.value))
        assertFalse(runBlocking { ParentalStore.isPinSet(app) })
    }

    @Test fun hideCategorySavesTheCheckedLiveCategories() {
        runBlocking { AppPreferences.setHiddenCategoryIds(app, emptySet()) }
        show(lineup)
        open("Hide categories")
        // Sport is clicked twice, so it ends unchecked and only News (1) and Kids (3) are saved,
        // which the row shows as "2 hidden".
        click("News"); click("Kids"); click("Sport"); click("Sport")
        click("Save")
        until { AppPreferences.snapshot(app).hiddenCategoryIds == setOf("1", "3") }
        waitText("2 hidden")
    }

    @Test fun deviceShowsIdAndKeyAndCopiesThem() {
        show()
        val s = activation.uiState.value
        open("Device info")
        rule.onNodeWithText(s.deviceId).assertExists()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!
        // The first Copy button copies the device ID and the second copies the key.
        rule.onAllNodesWithText("Copy")[0].performClick()
        assertEquals(s.deviceId, clip.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("Copied: Device ID").assertExists()
        rule.onAllNodesWithText("Copy")[1].performClick()
        assertEquals(s.deviceKey, clip.primaryClip!!.getItemAt(0).text.toString())
        click("Close")
        // Close dismisses the dialog, so the key is no longer on screen.
        rule.onNodeWithText(s.deviceKey).assertDoesNotExist()
    }

    /** As in a new process: no player has bound the telemetry to its file or loaded it. */
    private fun newProcess() {
        // The telemetry object's private file field is set back to null through reflection.
        PlaybackTelemetry::class.java.getDeclaredField("file").apply { isAccessible = true }.set(PlaybackTelemetry, null)
        PlaybackTelemetry.clearHistory()
    }

    @Test fun playbackShowsTheSavedHistoryAndClearsIt() {
        newProcess()
        // The history file the test expects the telemetry to load, in the app's cache directory.
        val saved = File(app.cacheDir, "playback-telemetry.json")
        // A single live play with one stall, an error and engine vlc gives Plays 1, Stalls 1,
        // Errors 1 and a VLC count of 1.
        saved.writeText(Gson().toJson(listOf(PlaybackEvent(type = "live", startMs = 40, stalls = 1, error = true, engine = "vlc"))))
        show()
        open("Playback stats")
        waitText("Plays: 1")
        for (line in listOf("Stalls: 1", "Errors: 1", "Plays per engine: ExoPlayer 0, VLC 1, MPV 0, System 0")) {
            rule.onNodeWithText(line).assertExists()
        }
        waitText("Last play: live", substring = true)
        // Clearing resets the counts shown, and the saved file is removed too.
        click("Clear history")
        waitText("Plays: 0")
        // The next start reads no file, so it shows no plays either.
        settle { !saved.exists() }
    }

    @Test fun audioDiagShowsTheCurrentStreamsCodec() {
        // Set before show() so the dialog opens on this stream: audio/eac3 with 6 channels.
        PlaybackTelemetry.setAudioDiag(AudioDiag(streamId = "s1", mime = "audio/eac3", channels = 6))
        show()
        open("Audio diagnostics")
        rule.onNodeWithText("Codec: E-AC-3 (Dolby Digital Plus)").assertExists()
        rule.onNodeWithText("Channels: 6").assertExists()
    }

    @Test fun posterDiagShowsTheAppsOneGigabyteDiskCache() {
        show()
        open("Poster cache")
        // The row must name a total of 1024 MB, which is a 1 GB disk cache.
        waitText("of 1024 MB", substring = true)
    }

    @Test fun contentModeSetsTheCodeAndSwitchesEveryScreenToAdult() {
        models()
        val api = createPanelApi()
        val key = activation.uiState.value.deviceKey
        runBlocking {
            // A fresh ModePanel has mode family and no code, so code_set is 0.
            assertEquals(listOf("family", 0), fetchContentMode(api, key).let { listOf(it.mode, it.codeSet) })
            assertEquals("ok", setCodeContentModeCall(api, key, "4321").result)
            // After set_code has stored 4321, the status reports code_set 1.
            assertEquals(1, loadContentMode(api, key).codeSet)
            assertEquals("Switched to adult.", switchAnswer(api.contentMode("switch", key, "adult", "4321"), "adult", content))
        }
        assertEquals("adult", content.contentMode.value)
    }

    @Test fun livePlayerSavesThePickedEngine() {
        show()
        open("Live TV player")
        click("VLC")
        // The VLC button is saved as the lower-case name "vlc".
        until { PlayerSettings.snapshot(app).liveEngine == "vlc" }
    }

    @Test fun vodPlayerSavesOneEngineForMoviesAndSeries() {
        show()
        open("Movies & series player")
        click("MPV")
        // A single pick sets both the VOD engine and the series engine.
        until { PlayerSettings.snapshot(app).let { it.vodEngine == "mpv" && it.seriesEngine == "mpv" } }
    }

    @Test fun streamTypeSavesTsOrHls() {
        show()
        open("Live stream type")
        click("HLS")
        // HLS is stored as "hls", and MPEG-TS as "ts" below.
        until { PlayerSettings.snapshot(app).liveStreamType == "hls" }
        click("MPEG-TS")
        until { PlayerSettings.snapshot(app).liveStreamType == "ts" }
    }

    @Test fun togglesSaveIntroSoundAndAutoStartWhichOpensTheAppAfterBoot() {
        // Intro sound starts on and auto-start starts off, so opening each entry flips it.
        runBlocking { AppPreferences.setIntroSound(app, true); AppPreferences.setAutoBoot(app, false) }
        show()
        open("Intro sound")
        until { !AppPreferences.snapshot(app).introSound }
        open("Start on boot")
        until { AppPreferences.snapshot(app).autoBoot }
        // A boot broadcast limited to this package. With autoBoot now on, the next started
        // activity must be MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        settle { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }
}
