/*
 * Robolectric Compose tests for the activation screen and its view model, run against an
 * ActivationPanel whose JSON replies each test sets before acting. show() composes the screen and
 * waits, through settle, until loading ends, while click and shown drive and check nodes by their
 * text. Several tests write the view model's state directly through state().update to check how
 * each state renders. Others check side effects on the clipboard, the download manager and
 * DeviceStore. The panel is closed after each test.
 */
package com.lorsalin.tv

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.lorsalin.tv.data.DeviceStore
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The experimental test API is needed for performKeyInput and pressKey.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * One panel per test instance; checkJson, trialJson and announceJson set its replies, and
     * trialForm records what was posted.
     */
    private val panel = ActivationPanel()
    /**
     * Assigned inside setContent by viewModel(), so it can only be used after a setContent.
     */
    private lateinit var vm: ActivationViewModel

    @After
    fun tearDown() = panel.close()

    /** The screen with its view model, joined as MainActivityContent joins them. */
    private fun show() {
        compose.setContent { vm = viewModel(); ActivationScreen(viewModel = vm) }
        settle { !vm.uiState.value.loading }
    }

    /**
     * Scrolls the node into view before clicking it.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun shown(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertExists() }

    @Test
    fun showsDeviceIdentityAndCopiesOnlyTheChosenBox() {
        show()
        val s = vm.uiState.value
        // The identity is a 10-digit id and a 6-digit key.
        assertTrue(s.deviceId.matches(Regex("\\d{10}")) && s.deviceKey.matches(Regex("\\d{6}")))
        shown(s.deviceId)
        // Clicking the key box copies the key, after which exactly one box reads Copied and the
        // other still offers Copy.
        click(s.deviceKey)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(s.deviceKey, clip.toString())
        compose.onNodeWithText(s.deviceKey).assert(hasText("Copied"))
        compose.onAllNodesWithText("Copied").assertCountEquals(1)
        compose.onAllNodesWithText("Copy").assertCountEquals(1)
        // The identity is stored: the device keeps it.
        assertEquals(s.deviceId, runBlocking { DeviceStore(context).getOrCreateIdentity().deviceId })
    }

    @Test
    fun startsBehindTheIntroAndShowsPanelStatusAndReload() {
        panel.checkJson = """{"status":"pending","customer_name":"Ann","expires_at":"2027-01-31"}"""
        // Advancing the test clock by 2 s gets past the intro of MainActivityContent before the
        // status is awaited.
        compose.setContent { vm = viewModel(); MainActivityContent() }
        compose.mainClock.advanceTimeBy(2_000)
        settle { !vm.uiState.value.loading }
        shown("Status: Pending activation", "Connected to the panel", "Welcome, Ann", "VIP", "Expires: 2027-01-31")
        panel.checkJson = """{"status":"expired"}"""
        click("Reload")
        settle { vm.uiState.value.status == "expired" }
        shown("Status: Expired")
        // A reply that isn't JSON has to show the disconnected state and both error messages.
        panel.checkJson = "not json"
        click("Reload")
        settle { !vm.uiState.value.loading }
        shown(
            "Not connected to the panel", "Could not check the device status.",
            "Could not reach the panel. Please check your connection and tap Reload."
        )
    }

    @Test
    fun trialDialogPostsNameAndContentThenShowsTheWait() {
        panel.trialJson = """{"ok":true,"code":"QUEUED"}"""
        show()
        shown("A free trial is available.")
        click("Free trial")
        // The name is typed with spaces, and the posted form below expects it trimmed, with the
        // content choice sent as adult.
        compose.onNode(hasSetTextAction()).performTextInput(" Al ")
        compose.onNodeWithText("Adult").performClick()
        compose.onNodeWithText("Start trial").performClick()
        settle { vm.uiState.value.trialWaiting }
        assertEquals(mapOf("key" to vm.uiState.value.deviceKey, "name" to "Al", "content" to "adult"), panel.trialForm)
        compose.onNodeWithText("Start trial").assertDoesNotExist()
        shown("Setting up your trial", "About 120 seconds left")
        // The wait is driven by hand: a timed-out wait at 130 s replaces the countdown text.
        vm.state().update { it.copy(trialWaitTimedOut = true, trialWaitElapsedSeconds = 130) }
        shown("Taking longer than usual (130 s)")
        // Closed trials with no message show the default text and disable the button.
        vm.state().update { it.copy(trialOpen = false, trialMessage = null) }
        shown("Free trials are closed", "Free trials are closed at the moment.")
        compose.onNodeWithText("Free trial").assertIsNotEnabled()
    }

    @Test
    fun subscriptionDialogPricesThePackagesFromRates() {
        // Each rates key is a number of months with its price, and each pair becomes one package
        // line.
        panel.checkJson = """{"status":"pending","rates":{"1":350,"3":1000,"6":1900,"12":3600}}"""
        show()
        click("Subscription")
        shown("1 month: 350", "3 months: 1000", "6 months: 1900", "12 months: 3600", "Online payment is not available yet.")
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Subscription packages").assertDoesNotExist()
    }

    @Test
    fun announcementShowsAndFollowsThePoll() {
        panel.announceJson = """{"ok":true,"announce_on":1,"announce_msg":"First news"}"""
        show()
        shown("First news")
        fun poll(json: String, done: (String?) -> Boolean) {
            panel.announceJson = json
            // Advancing the main looper by 15 s lets the announcement poll run again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            settle { done(vm.uiState.value.announcement) }
        }
        poll("""{"ok":true,"announce_on":1,"announce_msg":"Second news"}""") { it == "Second news" }
        shown("Second news")
        // announce_on 0 clears the announcement even though a message is sent, so neither old nor
        // new text shows.
        poll("""{"ok":true,"announce_on":0,"announce_msg":"Third news"}""") { it == null }
        compose.onNodeWithText("Second news").assertDoesNotExist()
        compose.onNodeWithText("Third news").assertDoesNotExist()
    }

    @Test
    fun updateOfferShowsThePromptInEachStateUntilLater() {
        // update_on 1 with a version code, name and message makes the update prompt appear.
        panel.announceJson = """{"ok":true,"update_on":1,"update_version_code":99999,"update_version_name":"9.9","update_msg":"Faster"}"""
        show()
        shown("Update available", "Version 9.9", "Faster", "Update now")
        // Each button is one focus stop: the next after Later is Retry, which drops the failed
        // download before it starts a new one.
        compose.onNodeWithText("Update now").performClick()
        vm.state().update { it.copy(updateDownload = UpdateDownloadState.Failed("Broken file")) }
        val later = compose.onNodeWithText("Later")
        (later.fetchSemanticsNode().root as ViewRootForTest).view.requestFocusFromTouch()
        // Tab moves focus from Later to the next button and centre presses it. With a Failed
        // download that button is Retry, and the asserts check that one new download request
        // starts.
        later.requestFocus().performKeyInput { pressKey(Key.Tab); pressKey(Key.DirectionCenter) }
        assertTrue(vm.uiState.value.updateDownload is UpdateDownloadState.Downloading)
        val downloads = ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java)!!
        assertEquals(1, shadowOf(downloads).requestCount)
        // Cancels the download started above before each state is set by hand.
        vm.cancelUpdateDownload()
        mapOf(
            UpdateDownloadState.Downloading(0.5f, 1L, 2L) to "Downloading…",
            UpdateDownloadState.Downloaded to "Install",
            UpdateDownloadState.NeedsInstallPermission to "Open settings",
            UpdateDownloadState.Failed("Broken file") to "Retry",
        ).forEach { (state, button) ->
            vm.state().update { it.copy(updateDownload = state) }
            // Each download state must show its own button text.
            shown(button)
        }
        shown("Broken file")
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Faster").assertDoesNotExist()
        // Later records the offered version code as dismissed and hides the prompt.
        assertEquals(99999, vm.uiState.value.updateDismissedCode)
    }

    @Test
    fun statusTextPerStatus() {
        show()
        // Any status not in the list, such as unknown, reads as pending activation.
        mapOf(
            "pending" to "Pending activation", "active" to "Active", "expired" to "Expired",
            "blocked" to "Blocked", "disabled" to "Disabled", "unknown" to "Pending activation",
        ).forEach { (status, text) ->
            vm.state().update { it.copy(status = status) }
            shown("Status: $text")
        }
    }
}
