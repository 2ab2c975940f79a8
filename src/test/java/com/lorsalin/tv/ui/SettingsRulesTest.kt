package com.lorsalin.tv.ui

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorsalin.tv.data.AppPreferences
import com.lorsalin.tv.data.ContentCategory
import com.lorsalin.tv.data.LiveChannel
import com.lorsalin.tv.data.LoadedContent
import com.lorsalin.tv.data.ParentalStore
import com.lorsalin.tv.data.PlayerSettings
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
    private val mismatch = "Both PINs must match and be exactly 4 digits."

    @Test fun pinTakesFourMatchingDigitsOnlyAndRefusesAWrongPin() {
        runBlocking { ParentalStore.clearPin(app) }
        show()
        open("Parental lock")
        waitText("New PIN")
        type("New PIN", "12a4"); type("Confirm PIN", "1234"); click("Save PIN") // a non-digit is dropped whole
        waitText(mismatch)
        retype("New PIN", "1243"); click("Save PIN")
        retype("New PIN", "123"); retype("Confirm PIN", "123"); click("Save PIN")
        assertFalse(runBlocking { ParentalStore.isPinSet(app) })
        type("New PIN", "4"); type("New PIN", "5"); type("Confirm PIN", "4"); click("Save PIN") // a 5th digit is dropped
        waitText("PIN saved.")
        assertTrue(runBlocking { ParentalStore.checkPin(app, "1234") })

        click("Close")
        open("Parental lock")
        waitText("Current PIN")
        type("Current PIN", "12"); click("Verify")
        waitText("Enter the 4-digit PIN.")
        retype("Current PIN", "1111"); click("Verify")
        waitText("Wrong PIN. Try again.")
        rule.onNodeWithText("Change PIN").assertDoesNotExist()
    }

    @Test fun hiddenChannelsAreSavedAsTheWholeSet() {
        runBlocking { AppPreferences.setHiddenChannelIds(app, setOf("10")) }
        show(LoadedContent(liveChannels = listOf(LiveChannel("10", "BBC", "u", "1", "News"), LiveChannel("11", "CNN", "u", "1", "News"))))
        open("Manage channels")
        rule.onNode(isToggleable() and hasAnySibling(hasText("CNN"))).performClick()
        click("Save")
        until { AppPreferences.snapshot(app).hiddenChannelIds == setOf("10", "11") }
        open("Manage channels")
        rule.onNode(isToggleable() and hasAnySibling(hasText("BBC"))).performClick()
        click("Save")
        until { AppPreferences.snapshot(app).hiddenChannelIds == setOf("11") }
    }

    @Test fun enginesAndStreamTypesAreNormalised() = runBlocking {
        saveLiveEngine(app, "foo")
        saveVodAndSeriesEngines(app, "VLC")
        saveLiveStreamType(app, "m3u8")
        val s = PlayerSettings.snapshot(app)
        assertEquals(listOf("exo", "exo", "exo", "ts"), listOf(s.liveEngine, s.vodEngine, s.seriesEngine, s.liveStreamType))
        assertEquals("ExoPlayer", PlayerSettings.displayName("foo"))
    }

    @Test fun contentModeRefusesAWrongCodeAndShowsAQueuedSwitch() {
        modes.code = "4321"
        show()
        open("Content mode")
        waitText("Mode: family")
        type("Code", "0000"); click("Adult")
        waitText("Refused: wrong_code.")
        assertEquals("family", content.contentMode.value)
        modes.queue = true
        retype("Code", "4321"); click("Adult")
        waitText("Switch to adult is pending (job 7).")
        assertEquals("family", content.contentMode.value)
    }
}
