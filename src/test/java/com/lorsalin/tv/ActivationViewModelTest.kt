/*
 * Tests ActivationViewModel under Robolectric against a local HTTP panel. Each test sets the
 * panel's check, announce and trial replies through ActivationPanel's fields. A test builds the
 * view model and calls settle to pump the main looper until its loading flag drops. It then
 * changes a reply, calls refresh or requestTrial, and reads uiState. The panel never reports an
 * active device, so the state() helper reaches the private _uiState flow by reflection to plant
 * states such as a running download. Replies are built on the server's threads, which is why the
 * panel's fields are volatile.
 */
package com.lorsalin.tv

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The panel for activation tests; like the stand-in it never answers "active". */
internal class ActivationPanel : java.io.Closeable {
    /**
     * The default check reply keeps the device pending. Tests overwrite it before the first load
     * or between reloads.
     */
    @Volatile var checkJson = """{"status":"pending"}"""
    @Volatile var announceJson = """{"ok":true}"""
    @Volatile var trialJson = """{"ok":false,"code":"RATE_LIMIT"}"""
    /**
     * Holds the form fields of the last trial request, or null until one arrives. This lets a test
     * show that a rejected name never reached the panel.
     */
    @Volatile var trialForm: Map<String, String>? = null
    /**
     * Counts check requests answered so far. Tests compare it before and after moving the clock to
     * see whether a poll happened.
     */
    @Volatile var checks = 0
    private val server = TestServer().apply {
        // The counter is bumped before the reply is built, so with "P{n}" in the template the
        // fourth check answers "P4".
        json("/api/check.php") { checks++; checkJson.replace("{n}", "$checks") }
        json("/api/announce.php") { announceJson }
        // Records the submitted form first, then answers with whatever trial reply the test set
        // last.
        json("/api/self_trial.php") { trialForm = it; trialJson }
    }.start().asPanel()

    override fun close() = server.close()
}

/** Runs the main looper until [done] holds (the panel answers on other threads). */
internal fun settle(done: () -> Boolean) {
    // Five seconds of wall-clock time. Once that has passed, check throws
    // IllegalStateException("timed out"), so a reply that never comes fails the test instead of
    // hanging it.
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the tasks the view model posted to the main looper. The short sleep gives the
        // server threads time to answer before done is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
}

/** Test-only access to the view model's state (the panel can't make a device active). */
@Suppress("UNCHECKED_CAST")
internal fun ActivationViewModel.state(): MutableStateFlow<ActivationUiState> =
    ActivationViewModel::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
        .get(this) as MutableStateFlow<ActivationUiState>

@RunWith(RobolectricTestRunner::class)
class ActivationViewModelTest {
    // JUnit builds a new test instance for each test method, so every test gets a fresh panel with
    // default replies, and tearDown closes it.
    private val panel = ActivationPanel()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = panel.close()

    // Waits out the first load so that replies the test sets afterwards apply only to the calls it
    // makes.
    private fun loadedVm() = ActivationViewModel(app).also { vm -> settle { !vm.uiState.value.loading } }

    // Reloads and blocks until loading is false again, so the next assertion sees the new replies.
    private fun ActivationViewModel.reload() {
        refresh()
        settle { !uiState.value.loading }
    }

    @Test
    fun trialNameCheckAndAnswerCodes() {
        val vm = loadedVm()
        // " a " trims to one character, below the two-character minimum. The message is set
        // without any request, as the null trialForm shows.
        vm.requestTrial(" a ", "family")
        assertEquals("Please enter your name (2-60 characters).", vm.uiState.value.message)
        assertNull(panel.trialForm)
        val cases = listOf(
            """{"code":"RATE_LIMIT"}""" to "Too many trial requests",
            """{"code":"BLOCKED"}""" to "not allowed to take a trial",
            """{"code":"TRIAL_USED","message":"Used on this box"}""" to "Used on this box",
            """{"code":"TRIAL_USED"}""" to "already used your free trial",
            """{"code":"ALREADY_ACTIVE"}""" to "already active",
            """{"code":"TRIAL_CLOSED","message":"Closed today"}""" to "Closed today",
            """{"code":"TRIAL_CLOSED"}""" to "Could not start the trial",
            "not json" to "Could not reach the panel",
            """{"code":"IN_PROGRESS"}""" to "already being created",
            """{"code":"QUEUED"}""" to "being created. Please wait",
        )
        // Each case swaps the trial reply, asks again and checks that the message contains the
        // expected fragment. A reply's own message, as with TRIAL_USED and TRIAL_CLOSED, is shown
        // in place of the default text. "not json" gives the unreachable-panel text.
        for ((answer, text) in cases) {
            panel.trialJson = answer
            vm.requestTrial(" Al ", "adult")
            settle { !vm.uiState.value.loading }
            val s = vm.uiState.value
            assertTrue(s.message, s.message!!.contains(text))
            // Only QUEUED and IN_PROGRESS must leave trialWaiting on. The reply is passed as the
            // assertion message so a failure names its case.
            assertEquals(answer, "QUEUED" in answer || "IN_PROGRESS" in answer, s.trialWaiting)
        }
        // The last form sent must carry the device key, the trimmed name "Al" and the content
        // choice.
        assertEquals(mapOf("key" to vm.uiState.value.deviceKey, "name" to "Al", "content" to "adult"), panel.trialForm)
    }

    @Test
    fun trialWaitPollsEveryTenSecondsAndEndsAtFiveMinutes() {
        // The customer name changes on every check, so the test can tell which poll produced the
        // state it reads.
        panel.checkJson = """{"status":"pending","customer_name":"P{n}"}"""
        panel.trialJson = """{"code":"QUEUED"}"""
        val vm = loadedVm()
        vm.requestTrial("Al", "family")
        settle { vm.uiState.value.trialWaiting }
        // Steps the main clock one second at a time through all 300 seconds of the wait.
        for (second in 1..300) {
            val before = panel.checks
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // On every tenth second exactly one new check is expected, seen as the name moving to
            // P(before+1). On other seconds the check count must not move.
            if (second % 10 == 0) settle { vm.uiState.value.customerName == "P${before + 1}" }
            else assertEquals(before, panel.checks)
            val s = vm.uiState.value
            assertEquals(second, s.trialWaitElapsedSeconds)
            // The countdown starts at 120 and stops at 0. After 45 seconds it shows 75; after 130
            // it shows 0 with timedOut true, while waiting stays on until second 300.
            assertEquals(maxOf(0, 120 - second), s.trialWaitSecondsLeft)
            assertEquals(second >= 120, s.trialWaitTimedOut)
            assertEquals(second < 300, s.trialWaiting)
        }
        assertEquals("Trial not created yet. Please tap Reload or contact support.", vm.uiState.value.message)
    }

    @Test
    fun ratesComeFromCheckThenAnnounceThenFallback() {
        // Rates come from check's reply when it has any. An empty map falls back to announce's
        // rates, and an unreadable announce falls back to FALLBACK_RATES.
        panel.checkJson = """{"status":"pending","rates":{"1":1}}"""
        panel.announceJson = """{"ok":true,"rates":{"1":2}}"""
        val vm = loadedVm()
        assertEquals(mapOf("1" to 1), vm.uiState.value.rates)
        panel.checkJson = """{"status":"pending","rates":{}}"""
        vm.reload()
        assertEquals(mapOf("1" to 2), vm.uiState.value.rates)
        panel.announceJson = "not json"
        vm.reload()
        assertEquals(FALLBACK_RATES, vm.uiState.value.rates)
    }

    @Test
    fun updatePromptOnlyForANewerNamedUndismissedCode() {
        @Suppress("DEPRECATION")
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val vm = loadedVm()
        // Sets an announce reply with the given flag, code and name and a two-line message,
        // reloads, and returns the resulting updateInfo.
        fun offer(on: Int, code: Int, name: String): UpdateInfo? {
            panel.announceJson = """{"ok":true,"update_on":$on,"update_version_code":$code,
                "update_version_name":"$name","update_msg":"Faster.\nDownload here: https://x.example/a.apk"}"""
            vm.reload()
            return vm.uiState.value.updateInfo
        }
        // The flag off, a code equal to the installed one, and a blank name each give no prompt.
        // Only a newer named offer does, and its message keeps just the first line, "Faster.".
        assertNull(offer(0, installed + 2, "2.0"))
        assertNull(offer(1, installed, "1.0"))
        assertNull(offer(1, installed + 2, " "))
        assertEquals(UpdateInfo("2.0", installed + 2, "Faster."), offer(1, installed + 2, "2.0"))
        // Dismissing remembers the code: the same offer stays hidden, while a higher code shows
        // again.
        vm.dismissUpdate()
        assertNull(vm.uiState.value.updateInfo)
        assertNull(offer(1, installed + 2, "2.0"))
        assertNotNull(offer(1, installed + 3, "3.0"))
        // A running download keeps its prompt whatever announce says.
        vm.state().update { it.copy(updateDownload = UpdateDownloadState.Downloading(0.5f, 1L, 2L)) }
        assertEquals("3.0", offer(0, 0, "")?.versionName)
    }
}
