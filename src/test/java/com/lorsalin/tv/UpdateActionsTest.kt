/*
 * Drives ActivationViewModel's update actions under Robolectric. A local panel answers check with
 * a pending status and announce with an offer of version code 7, so each test first waits for that
 * offer. DownloadManager outcomes are set on Robolectric's shadow of the request found by the view
 * model's private download id. The main looper is then advanced 600 ms so the view model's poll
 * turns the status into an UpdateDownloadState.
 */
package com.lorsalin.tv

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FileProvider keeps each authority's roots in a static cache; cleared, they follow this test's files folder. */
internal fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** The update actions of ActivationViewModel against Robolectric's DownloadManager, offered by a local panel. */
@RunWith(RobolectricTestRunner::class)
class UpdateActionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dm = app.getSystemService(DownloadManager::class.java)!!
    // The server starts in the field initializer, so the panel property is set before any view
    // model in a test is created.
    private val server = TestServer().apply {
        json("/api/check.php") { """{"status":"pending"}""" }
        json("/api/announce.php") { """{"ok":true,"update_on":1,"update_version_name":"2.0","update_version_code":7,"update_msg":"New"}""" }
    }.start().asPanel()

    @After fun close() = server.close()

    // Waits until announce has become updateInfo, so each action runs against a loaded offer
    // rather than an empty state.
    private fun vmWithOffer(): ActivationViewModel = ActivationViewModel(app).also { vm -> waitFor { vm.uiState.value.updateInfo != null } }

    private val ActivationViewModel.download get() = uiState.value.updateDownload

    // Reads the private updateDownloadId field by reflection, so renaming that field breaks these
    // tests.
    private val ActivationViewModel.downloadId get() = ActivationViewModel::class.java.getDeclaredField("updateDownloadId").apply { isAccessible = true }.getLong(this)

    /** Sets the running download's DownloadManager status, then lets the half-second poller see it. */
    private fun ActivationViewModel.report(status: Int, bytes: Long = 0, total: Long = 0) {
        // A new download gets a new id, so the lookup always reaches the request started last.
        shadowOf(shadowOf(dm).getRequest(downloadId)).apply { setStatus(status); setBytesSoFar(bytes); setTotalSize(total) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** A downloaded file at AppUpdate.apkFile whose package reads as [code], or null for an unreadable file. */
    private fun apk(code: Long?) {
        // Writes ten zero bytes; without the archive info set below, the package manager cannot
        // read the file, which is the invalid case.
        val file = AppUpdate.apkFile(app).apply { parentFile?.mkdirs(); writeBytes(ByteArray(10)) }
        if (code != null) shadowOf(app.packageManager).setPackageArchiveInfo(file.path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = code })
    }

    @Test fun downloadSavesWhereTheChecksLookAndStatusesBecomeStates() {
        val vm = vmWithOffer()
        vm.startUpdateDownload()
        // Right after starting, before any poll, progress and both byte counts are zero.
        assertEquals(UpdateDownloadState.Downloading(0f, 0, 0), vm.download)
        assertEquals(AppUpdate.apkFile(app).path, shadowOf(shadowOf(dm).getRequest(vm.downloadId)).destination.path)
        vm.report(DownloadManager.STATUS_RUNNING, 512, 2048)
        // 512 of 2048 bytes gives the fraction 512 / 2048 = 0.25.
        assertEquals(UpdateDownloadState.Downloading(0.25f, 512, 2048), vm.download)
        vm.report(DownloadManager.STATUS_FAILED)
        assertEquals(UpdateDownloadState.Failed("Download failed. Please try again."), vm.download)

        vm.startUpdateDownload()
        // Removing the request leaves the poller nothing to query, which it reports with its own
        // "removed" message.
        dm.remove(vm.downloadId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(UpdateDownloadState.Failed("Download was removed. Please try again."), vm.download)
    }

    @Test fun finishedDownloadIsCheckedAgainstTheInstalledVersion() {
        val vm = vmWithOffer()
        vm.startUpdateDownload(); apk(null)
        vm.report(DownloadManager.STATUS_SUCCESSFUL)
        assertTrue((vm.download as UpdateDownloadState.Failed).message.contains("not valid"))
        // An archive whose code equals the installed one is still refused as older.
        vm.startUpdateDownload(); apk(0) // Robolectric's installed version code is 0
        vm.report(DownloadManager.STATUS_SUCCESSFUL)
        assertTrue((vm.download as UpdateDownloadState.Failed).message.contains("older"))
        // Code 7 matches the offered version code, so the download is accepted.
        vm.startUpdateDownload(); apk(7)
        vm.report(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(UpdateDownloadState.Downloaded, vm.download)
    }

    @Test fun installerAsksForPermissionThenOpensTheFileThroughTheProvider() {
        val vm = vmWithOffer()
        // No file exists at AppUpdate.apkFile yet, so the installer reports it missing.
        vm.openUpdateInstaller()
        assertTrue((vm.download as UpdateDownloadState.Failed).message.contains("missing"))
        apk(7)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        vm.openUpdateInstaller()
        assertEquals(UpdateDownloadState.NeedsInstallPermission, vm.download)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Without clearing, the provider could keep roots cached from another test's files folder
        // and build the wrong URI.
        clearFileProviderRoots()
        vm.openUpdateInstaller()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI is the provider authority, then the downloads root name, then the file name with
        // its space encoded as %20.
        assertEquals("content://com.lorsalin.tv.fileprovider/downloads/Example%20Player.apk", intent.data.toString())
    }

    @Test fun cancelStopsTheDownloadAndDismissedVersionStaysAway() {
        val vm = vmWithOffer()
        vm.startUpdateDownload()
        vm.cancelUpdateDownload()
        assertEquals(UpdateDownloadState.NotStarted, vm.download)
        // Cancelling removes the request from DownloadManager as well as resetting the state.
        assertEquals(0, shadowOf(dm).requestCount)
        // A later poll must not bring back a Downloading or Failed state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(UpdateDownloadState.NotStarted, vm.download)

        vm.dismissUpdate()
        // Announce calls are counted first, so the wait below is for a new announce reply, not the
        // earlier one.
        val asked = server.requests.count { it.startsWith("/api/announce.php") }
        vm.refresh()
        waitFor { server.requests.count { it.startsWith("/api/announce.php") } > asked && !vm.uiState.value.loading }
        // The same version is offered again, but after dismissal no offer is shown.
        assertNull(vm.uiState.value.updateInfo)
    }
}
