/*
 * Robolectric tests of the rules behind the Settings screen, built on SettingsBase for the Compose
 * rule, the application, the fake content-mode panel and the polling helpers. Two tests call the
 * PIN handlers directly with plain mutable states. One drives the channel dialog and polls the
 * saved preferences. One saves odd engine and stream-type names and reads back what was stored.
 * One sends content-mode switches to the fake panel and checks the text the screen would show.
 */
package com.lorsalin.tv.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.ContentCategory
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.ParentalStore
import com.lorsalin.tv.data.PlayerSettings
import com.lorsalin.tv.data.createPanelApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SettingsRulesTest : SettingsBase() {
    /**
     * SavePinClick leaves this exact text both for a mismatched pair and for a pair that is too
     * short, and the asserts compare it verbatim.
     */
    private val mismatch = "Both PINs must match and be exactly 4 digits."

    @Test fun pinTakesFourMatchingDigitsOnlyAndRefusesAWrongPin() {
        // Starts with no PIN, so the final isPinSet check can only reflect saves made by this
        // test.
        runBlocking { ParentalStore.clearPin(app) }
        val scope = CoroutineScope(Dispatchers.IO)
        val newPin = mutableStateOf(""); val confirm = mutableStateOf("1234"); val message = mutableStateOf<String?>(null)
        val typeNew = NewPinDigitsFilter(DigitsOnlyFilter, newPin)
        // The filter drops the whole input when it holds a non-digit; it does not strip the
        // letter, so the field stays empty.
        typeNew("12a4"); assertEquals("", newPin.value)
        // A fifth digit is refused, so "12435" leaves "1243" in place.
        typeNew("1243"); typeNew("12435"); assertEquals("1243", newPin.value)
        // "1243" against "1234" is a mismatch, so nothing is saved.
        SavePinClick(scope, newPin, confirm, app, message)()
        assertEquals(mismatch, message.value)
        // The digits now match but there are only three. Clearing the message first proves that
        // the next call sets it again.
        newPin.value = "123"; confirm.value = "123"; message.value = null
        SavePinClick(scope, newPin, confirm, app, message)()
        assertEquals(mismatch, message.value)
        assertFalse(runBlocking { ParentalStore.isPinSet(app) })

        runBlocking { ParentalStore.setPin(app, "1234") }
        val current = mutableStateOf("12"); val step = mutableStateOf("verify"); val busy = mutableStateOf(false)
        // "12" is short, so the message is set before any store call, with no settle needed.
        VerifyPinClick(scope, current, message, busy, app, step)()
        assertEquals("Enter the 4-digit PIN.", message.value)
        current.value = "1111"
        VerifyPinClick(scope, current, message, busy, app, step)()
        // Checking a wrong PIN runs on the IO scope, so the test polls for the message.
        settle { message.value == "Wrong PIN. Try again." }
        // A wrong PIN keeps the dialog on the verify step and clears busy again.
        assertEquals(listOf("verify", false), listOf(step.value, busy.value))
    }

    @Test fun hiddenChannelsAreSavedAsTheWholeSet() {
        // Channel 10 starts hidden, so the dialog opens with BBC already checked.
        runBlocking { AppPreferences.setHiddenChannelIds(app, setOf("10")) }
        show(LoadedContent(liveChannels = listOf(LiveChannel("10", "BBC", "u", "1", "News"), LiveChannel("11", "CNN", "u", "1", "News"))))
        open("Manage channels")
        // Clicks the toggle that sits in the same row as the text CNN.
        rule.onNode(isToggleable() and hasAnySibling(hasText("CNN")), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        click("Save")
        // Saving writes the whole checked set, the kept "10" plus the new "11", not just the
        // change.
        until { AppPreferences.snapshot(app).hiddenChannelIds == setOf("10", "11") }
        open("Manage channels")
        // Unchecking BBC and saving rewrites the set to {"11"}, so a removal also replaces the
        // stored set.
        rule.onNode(isToggleable() and hasAnySibling(hasText("BBC")), useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        click("Save")
        until { AppPreferences.snapshot(app).hiddenChannelIds == setOf("11") }
    }

    @Test fun enginesAndStreamTypesAreNormalised() = runBlocking {
        saveLiveEngine(app, "foo")
        saveVodAndSeriesEngines(app, "VLC")
        saveLiveStreamType(app, "m3u8")
        val s = PlayerSettings.snapshot(app)
        // "foo" is unknown and "VLC" is not lower case, and both are stored as "exo". "m3u8" is
        // stored as "ts".
        assertEquals(listOf("exo", "exo", "exo", "ts"), listOf(s.liveEngine, s.vodEngine, s.seriesEngine, s.liveStreamType))
        // A name with no match is shown as ExoPlayer.
        assertEquals("ExoPlayer", PlayerSettings.displayName("foo"))
    }

    @Test fun contentModeRefusesAWrongCodeAndShowsAQueuedSwitch() {
        // Sets the code before the view models load, so an adult switch on the panel needs 4321.
        modes.code = "4321"
        models()
        val api = createPanelApi()
        val key = activation.uiState.value.deviceKey
        runBlocking {
            // "0000" differs from the panel's code, so the panel answers wrong_code and
            // switchAnswer turns it into this text.
            assertEquals("Refused: wrong_code.", switchAnswer(api.contentMode("switch", key, "adult", "0000"), "adult", content))
            // With queue on, the panel answers with a pending target and job 7 and leaves its mode
            // unchanged.
            modes.queue = true
            assertEquals("Switch to adult is pending (job 7).", switchAnswer(api.contentMode("switch", key, "adult", "4321"), "adult", content))
        }
        // Neither the refused switch nor the queued one changes the view model's mode.
        assertEquals("family", content.contentMode.value)
    }
}
