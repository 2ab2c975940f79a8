/*
 * Drives the whole app from MainActivity under Robolectric at a 1280x720 landscape size. A local
 * panel answers check as pending and announce with a reply each test may change before the
 * activity starts. enterHome lets the intro pass and waits for the activation view model to
 * connect. It then forces the status to active by reflection and waits for HomeViewModel's first
 * reload. Tests then click through Home, notifications, downloads and the update prompt.
 */
package com.lorsalin.tv

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app from MainActivity, behind activation: the panel (a local server, like the stand-in)
 * answers "pending", and the test alone sets ActivationViewModel's status to "active".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class HomeAppTest {
    /**
     * Read by the server thread on every announce request. A test that wants another reply must
     * set it before enterHome loads announce.
     */
    private var announce = """{"ok":true,"announce_on":1,"announce_title":"News","announce_msg":"Hello viewers"}"""
    private val server = TestServer().apply {
        json("/api/check.php") { """{"status":"pending"}""" }
        json("/api/announce.php") { announce }
    }.start().asPanel()
    /**
     * Each test has a new Application, but AndroidViewModelFactory keeps the first one it was given
     * in a static field: cleared before the activity starts, the view models get this test's.
     */
    @get:Rule(order = 0) val freshFactory = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Clears the factory's static instance before base.evaluate, that is, before the
                // inner compose rule launches the activity.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                base.evaluate()
            }
        }
    }
    /**
     * Order 1 puts this rule inside freshFactory, so the factory is already cleared when
     * MainActivity starts.
     */
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @After fun close() = server.close()

    private fun enterHome(): ActivationViewModel {
        // Moves the compose clock two seconds so the screen shown before activation has passed.
        app.mainClock.advanceTimeBy(2_000)
        // Taken from the activity's ViewModelStore, so it is the same instance the UI observes.
        val vm = ViewModelProvider(app.activity)[ActivationViewModel::class.java]
        waitFor { vm.uiState.value.connected }
        @Suppress("UNCHECKED_CAST")
        val state = ActivationViewModel::class.java.getDeclaredField("_uiState")
            .apply { isAccessible = true }.get(vm) as MutableStateFlow<ActivationUiState>
        // Only the status is changed. Everything else the view model loaded from the panel is
        // kept.
        state.update { it.copy(status = "active") }
        // Home's first reload is let finish: a test that ends inside its DataStore read leaves it locked.
        val home = ViewModelProvider(app.activity)[HomeViewModel::class.java]
        waitFor { !home.counts.value.reloading }
        return vm
    }

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Sixty seconds of wall-clock time, longer than ActivationViewModelTest's settle, since a
        // full activity and compose must also settle.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Also waits for compose to finish recomposing, so text checks see the latest state.
            app.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun waitForText(text: String) = waitFor { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun announcementNotificationsAndDownloads() {
        // Places a 3 × 1,048,576-byte file at the update APK path, which the Downloads screen
        // lists as "3.0 MB".
        AppUpdate.apkFile(app.activity).apply { parentFile?.mkdirs(); writeBytes(ByteArray(3 * 1_048_576)) }
        enterHome()
        app.onNodeWithText("Hello viewers").assertExists()
        // Dismissing hides the banner on Home, yet the Notifications screen still lists the
        // announcement with its title.
        app.onNodeWithContentDescription("Dismiss").performClick()
        app.onNodeWithText("No announcements").assertExists()

        app.onNodeWithContentDescription("Notifications").performClick()
        waitForText("Hello viewers")
        app.onNodeWithText("News").assertExists()
        app.onNodeWithContentDescription("Back").performClick()

        app.onNodeWithContentDescription("Downloads").performClick()
        app.onNodeWithText(AppUpdate.APK_FILE_NAME).assertExists()
        app.onNodeWithText("3.0 MB").assertExists()
    }

    @Test fun updatePromptDownloadsRetriesAsksForPermissionAndDismisses() {
        // Offers version code 999 before enterHome, so the first announce load already carries the
        // prompt.
        announce = """{"ok":true,"update_on":1,"update_version_name":"9.9","update_version_code":999,"update_msg":"Faster"}"""
        val vm = enterHome()
        val dm = app.activity.getSystemService(DownloadManager::class.java)!!
        fun report(status: Int) {
            // Reads the private id the view model got from DownloadManager and sets that request's
            // status in the shadow. It then advances the main looper by 600 ms so tasks due in
            // that span run.
            val id = ActivationViewModel::class.java.getDeclaredField("updateDownloadId").apply { isAccessible = true }.getLong(vm)
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(status)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        waitForText("Version 9.9")
        app.onNodeWithText("Update now").performClick()
        app.onNodeWithText("Downloading…").assertExists()
        report(DownloadManager.STATUS_FAILED)
        app.onNodeWithText("Retry").performClick()
        app.onNodeWithText("Downloading…").assertExists()
        // The shadow DownloadManager counts a single request even after Retry.
        assertEquals(1, shadowOf(dm).requestCount)

        val file = AppUpdate.apkFile(app.activity).apply { writeBytes(ByteArray(10)) }
        // Registers archive info with this package's name and code 999 for the downloaded file's
        // path.
        shadowOf(app.activity.packageManager).setPackageArchiveInfo(file.path,
            PackageInfo().apply { packageName = app.activity.packageName; longVersionCode = 999 })
        // Installing from this app is not permitted here, so Install leads to "Open settings",
        // which must start the unknown-app-sources settings screen.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(false)
        report(DownloadManager.STATUS_SUCCESSFUL)
        app.onNodeWithText("Install").performClick()
        app.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity.application).nextStartedActivity.action)
        // Granted in the settings: back in the app, Install is offered again and opens the installer.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        clearFileProviderRoots()
        app.onNodeWithText("Install").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity.application).nextStartedActivity.action)

        // Later hides the prompt and records 999 as the dismissed code.
        app.onNodeWithText("Later").performClick()
        app.onNodeWithText("Update available").assertDoesNotExist()
        assertNull(vm.uiState.value.updateInfo)
        assertEquals(999, vm.uiState.value.updateDismissedCode)
    }
}
