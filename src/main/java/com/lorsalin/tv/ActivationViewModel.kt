package com.lorsalin.tv

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorsalin.tv.data.AnnounceResponse
import com.lorsalin.tv.data.CheckResponse
import com.lorsalin.tv.data.DeviceStore
import com.lorsalin.tv.data.PanelApi
import com.lorsalin.tv.data.createPanelApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Default for ActivationUiState.rates. Keys are strings, so look up "12", not 12.
 */
val FALLBACK_RATES: Map<String, Int> = mapOf(
    "1" to 300,
    "3" to 900,
    "6" to 1800,
    "12" to 3500,
)

/*
 * Drives the device activation screen, publishing everything it shows through one StateFlow of
 * ActivationUiState. Startup loads or creates the device identity, runs refresh against the panel,
 * then polls the announce endpoint every 15 seconds to keep the scrolling message and update
 * prompt current. A queued trial request starts a one-second ticker that counts down, checks
 * status every ten seconds and gives up after five minutes. The update flow runs from prompt to
 * download to install: startUpdateDownload hands the file to DownloadManager and polls it, and
 * openUpdateInstaller checks the file's version again before launching the installer. Every state
 * change goes through _uiState.update, so coroutines running at the same time each edit the latest
 * copy rather than overwriting one another.
 */
/**
 * Extends AndroidViewModel so it can reach the Application for the package manager,
 * DownloadManager and starting activities without holding an Activity.
 */
class ActivationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Supplies the deviceId, deviceKey and fingerprint that every panel call sends.
     */
    private val deviceStore = DeviceStore(application)
    private val api: PanelApi = createPanelApi()

    /**
     * Single source of truth for the screen; outside code only sees the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(ActivationUiState())
    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    /**
     * Version code of the running app, computed once on first use and compared against both the
     * announced update code and the code read from a downloaded APK.
     */
    private val installedVersionCode: Int by lazy {
        val app = getApplication<Application>()
        val pm = app.packageManager
        // API 33 and up needs the PackageInfoFlags overload; older releases use the deprecated
        // int-flags form.
        val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(app.packageName, PackageManager.PackageInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(app.packageName, 0)
        }
        // On API 28 and up the long version code is narrowed to Int to match the pre-28
        // versionCode field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    /**
     * Coroutine polling DownloadManager for the current download; a new download cancels it and
     * starts another. updateDownloadId is the enqueue id being polled, with -1 before any
     * download.
     */
    private var updateDownloadJob: Job? = null
    private var updateDownloadId: Long = -1L

    /**
     * Runs once per ViewModel. refresh is only called after the identity is in state, because
     * refresh returns immediately while deviceKey is empty.
     */
    init {
        viewModelScope.launch {
            try {
                val identity = deviceStore.getOrCreateIdentity()
                _uiState.update {
                    it.copy(
                        deviceId = identity.deviceId,
                        deviceKey = identity.deviceKey,
                        fingerprint = identity.fingerprint
                    )
                }
            } catch (e: Exception) {
                // Returning here skips both refresh and the announce loop for the lifetime of this
                // ViewModel.
                _uiState.update { it.copy(message = "Could not read device identity. Please tap Reload.") }
                return@launch
            }
            refresh()

            // Background announce poll - keeps the scrolling message and the
            // update prompt live while the activation screen is open.
            while (true) {
                // The delay comes first, so the first poll follows refresh's own announce fetch by
                // 15 seconds instead of repeating it at once.
                delay(15_000L)
                try {
                    val a = api.announce()
                    val u = updateInfoFrom(a)
                    // The message is shown only when announceOn is exactly 1 and the text is not
                    // blank; otherwise null hides it.
                    val m = if (a?.announceOn == 1) a.announceMsg?.takeIf { it.isNotBlank() && it != dismissedAnnouncement } else null
                    _uiState.update { it.copy(announcement = m, updateInfo = u) }
                } catch (e: Exception) {
                    // Offline - just try again next cycle.
                }
            }
        }
    }

    /**
     * Job for the trial countdown; null when no wait is running.
     */
    private var trialWaitJob: Job? = null

    /** Announcement text the user dismissed; null until one is. */
    private var dismissedAnnouncement: String? = null

    /**
     * Cancels any earlier wait first so two tickers never run together, then resets the countdown
     * to its full length.
     */
    private fun startTrialWait() {
        stopTrialWait()
        _uiState.update {
            it.copy(
                trialWaiting = true,
                trialWaitSecondsLeft = TRIAL_WAIT_SECONDS,
                trialWaitElapsedSeconds = 0,
                trialWaitTimedOut = false
            )
        }
        trialWaitJob = viewModelScope.launch {
            var elapsed = 0
            // With the constants below: status is polled at elapsed 10, 20, 30 and so on; at 120
            // trialWaitSecondsLeft reaches 0 and trialWaitTimedOut turns true, but polling
            // continues; at 300 the wait ends with a message.
            while (isActive) {
                delay(1_000)
                elapsed++

                _uiState.update {
                    it.copy(
                        trialWaitSecondsLeft = (TRIAL_WAIT_SECONDS - elapsed).coerceAtLeast(0),
                        trialWaitElapsedSeconds = elapsed,
                        trialWaitTimedOut = elapsed >= TRIAL_WAIT_SECONDS
                    )
                }

                if (elapsed % TRIAL_WAIT_POLL_SECONDS == 0) {
                    pollTrialStatus()
                    // The poll writes its result into state rather than returning it, so status is
                    // read back from _uiState. stopTrialWait cancels this same job, and break
                    // leaves the loop without reaching another suspension point.
                    if (_uiState.value.status == "active") {
                        stopTrialWait()
                        break
                    }
                }

                // At the hard limit the flag is cleared directly instead of through stopTrialWait,
                // because the loop ends by itself here.
                if (elapsed >= TRIAL_WAIT_MAX_SECONDS) {
                    _uiState.update {
                        it.copy(
                            message = "Trial not created yet. Please tap Reload or contact support.",
                            trialWaiting = false
                        )
                    }
                    break
                }
            }
        }
    }

    /**
     * With no job running it only clears the trialWaiting flag.
     */
    private fun stopTrialWait() {
        trialWaitJob?.cancel()
        trialWaitJob = null
        _uiState.update { it.copy(trialWaiting = false) }
    }

    /**
     * Lighter form of refresh used by the countdown: it updates status fields only, leaves
     * announce, updateInfo and loading alone, and keeps the existing rates when the panel sends
     * none. A missing trialOpen counts as open.
     */
    private suspend fun pollTrialStatus() {
        val state = _uiState.value
        if (state.deviceKey.isEmpty()) return
        try {
            val check = api.check(state.deviceKey, state.deviceId, state.fingerprint.takeIf { it.isNotBlank() })
            // A missing status is treated as pending, and lowercasing makes the later comparisons
            // with "active" and "pending" ignore case.
            val status = check.status?.lowercase() ?: "pending"
            _uiState.update {
                it.copy(
                    status = status,
                    customerName = check.customerName?.takeIf { v -> v.isNotBlank() },
                    expiresAt = check.expiresAt,
                    trialUsed = check.trialUsed == 1,
                    trialOpen = (check.trialOpen ?: 1) == 1,
                    trialMessage = trialMessageFrom(check),
                    rates = check.rates?.takeIf { r -> r.isNotEmpty() } ?: it.rates,
                    connected = true
                )
            }
        } catch (_: Exception) {
            // A failed poll only marks the panel as not reached; the countdown keeps going and tries
            // again at the next ten-second mark.
            _uiState.update { it.copy(connected = false) }
        }
    }

    /**
     * A closed trial takes precedence over a used one: trialOpen 0 with trialUsed 1 yields
     * trialMsgEnglish. Blank messages give null.
     */
    private fun trialMessageFrom(check: CheckResponse): String? = when {
        (check.trialOpen ?: 1) != 1 -> check.trialMsgEnglish?.takeIf { it.isNotBlank() }
        check.trialUsed == 1 -> check.trialUsedMsgEnglish?.takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * Cancels the trial ticker explicitly; the other coroutines end when viewModelScope is
     * cancelled.
     */
    override fun onCleared() {
        trialWaitJob?.cancel()
        super.onCleared()
    }

    /**
     * Returns the prompt to show, or null. Example with installed code 41: updateOn 1, code 42 and
     * a non-blank name give an UpdateInfo; code 41, a missing name, or 42 after the user dismissed
     * 42 all give null.
     */
    private fun updateInfoFrom(a: AnnounceResponse?): UpdateInfo? {
        val current = _uiState.value
        // Keep the current prompt while a download is running or finished.
        if (current.updateDownload is UpdateDownloadState.Downloading ||
            current.updateDownload is UpdateDownloadState.Downloaded
        ) {
            // While a download is running or finished the current prompt is returned unchanged, so
            // an announce poll cannot hide it.
            return current.updateInfo
        }
        val updateOn = a?.updateOn ?: 0
        if (updateOn != 1) return null
        val code = a?.updateVersionCode ?: 0
        val name = a?.updateVersionName?.takeIf { it.isNotBlank() } ?: return null
        if (code <= installedVersionCode) return null
        if (code == current.updateDismissedCode) return null
        return UpdateInfo(name, code, AppUpdate.stripLinks(a.updateMsg ?: ""))
    }

    /**
     * Remembers the dismissed code so later announce polls do not bring the same prompt back; a
     * higher code will still show.
     */
    fun dismissUpdate() {
        val updateInfo = _uiState.value.updateInfo ?: return
        val code = updateInfo.versionCode
        _uiState.update { it.copy(updateInfo = null, updateDismissedCode = code) }
    }

    /**
     * Does nothing without a pending prompt. Any existing file at AppUpdate.apkFile, the path the
     * success check and openUpdateInstaller read, is deleted before enqueuing.
     */
    fun startUpdateDownload() {
        val info = _uiState.value.updateInfo ?: return
        val app = getApplication<Application>()
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val dest = AppUpdate.apkFile(app)
        if (dest.exists()) {
            dest.delete()
        }
        // Metered networks are allowed, roaming is not.
        val request = DownloadManager.Request(Uri.parse(AppUpdate.downloadUrl()))
            .setTitle("Nova Vale Service " + info.versionName)
            .setDescription("App update download")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, AppUpdate.APK_FILE_NAME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
        // An enqueue failure becomes a Failed state instead of propagating.
        updateDownloadId = try {
            manager.enqueue(request)
        } catch (e: Exception) {
            _uiState.update {
                it.copy(updateDownload = UpdateDownloadState.Failed("Download failed. Please try again."))
            }
            return
        }
        // The old poller is cancelled only after a successful enqueue, so a failed enqueue leaves
        // any running poll untouched.
        updateDownloadJob?.cancel()
        _uiState.update { it.copy(updateDownload = UpdateDownloadState.Downloading(0f, 0L, 0L)) }
        updateDownloadJob = viewModelScope.launch {
            try {
                // Poll the download manager until the download ends.
                while (isActive) {
                    val query = DownloadManager.Query().setFilterById(updateDownloadId)
                    var finished = false
                    manager.query(query).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            _uiState.update {
                                it.copy(updateDownload = UpdateDownloadState.Failed("Download was removed. Please try again."))
                            }
                            finished = true
                        } else {
                            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    // DownloadManager success only means the bytes arrived; the
                                    // file's own version code is then compared with the installed
                                    // one, so an unreadable or stale file ends as Failed rather
                                    // than Downloaded.
                                    val apkCode = AppUpdate.downloadedVersionCode(app, dest)
                                    if (apkCode == null) {
                                        _uiState.update {
                                            it.copy(updateDownload = UpdateDownloadState.Failed("The downloaded update file is not valid. Please tap RETRY to download again."))
                                        }
                                    } else if (apkCode <= installedVersionCode) {
                                        _uiState.update {
                                            it.copy(updateDownload = UpdateDownloadState.Failed("The server sent an older update file. Please tap RETRY in a few minutes."))
                                        }
                                    } else {
                                        _uiState.update { it.copy(updateDownload = UpdateDownloadState.Downloaded) }
                                    }
                                    finished = true
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    _uiState.update {
                                        it.copy(updateDownload = UpdateDownloadState.Failed("Download failed. Please try again."))
                                    }
                                    finished = true
                                }
                                else -> {
                                    // Example: 512 of 2048 bytes gives 0.25. An unknown total of
                                    // zero or less shows 0 instead of dividing by zero. Pending,
                                    // paused and running states all land here.
                                    val progress = if (total > 0L) downloaded.toFloat() / total else 0f
                                    _uiState.update {
                                        it.copy(updateDownload = UpdateDownloadState.Downloading(progress, downloaded, total))
                                    }
                                }
                            }
                        }
                    }
                    // Returning after use has closed the cursor ends the poller for a finished
                    // download.
                    if (finished) return@launch
                    // The download is polled every half second.
                    delay(500L)
                }
            } catch (e: Exception) {
                // Any exception while polling turns the download into Failed.
                _uiState.update {
                    it.copy(updateDownload = UpdateDownloadState.Failed("Download failed. Please try again."))
                }
            }
        }
    }

    /**
     * Checks run in order: file exists, version is readable, version is newer, install is
     * permitted. They are repeated here because the file can change or vanish between download and
     * install.
     */
    fun openUpdateInstaller() {
        val app = getApplication<Application>()
        val file = AppUpdate.apkFile(app)
        if (!file.exists()) {
            _uiState.update {
                it.copy(updateDownload = UpdateDownloadState.Failed("Downloaded file is missing. Please download again."))
            }
            return
        }
        val apkCode = AppUpdate.downloadedVersionCode(app, file)
        if (apkCode == null) {
            _uiState.update {
                it.copy(updateDownload = UpdateDownloadState.Failed("The downloaded update file is not valid. Please tap RETRY to download again."))
            }
            return
        }
        if (apkCode <= installedVersionCode) {
            _uiState.update {
                it.copy(updateDownload = UpdateDownloadState.Failed("The server sent an older update file. Please tap RETRY in a few minutes."))
            }
            return
        }
        if (!AppUpdate.canInstall(app)) {
            // The screen can then offer openUnknownSourcesSettings, after which Install is offered again.
            _uiState.update { it.copy(updateDownload = UpdateDownloadState.NeedsInstallPermission) }
            return
        }
        app.startActivity(AppUpdate.installIntent(app, file))
    }

    /** Opens the setting; the prompt then offers Install again, which checks the permission once more. */
    fun openUnknownSourcesSettings() {
        getApplication<Application>().startActivity(AppUpdate.unknownSourcesIntent(getApplication()))
        _uiState.update { it.copy(updateDownload = UpdateDownloadState.Downloaded) }
    }

    /** Stops the running download and its poller; the prompt returns to its first state. */
    fun cancelUpdateDownload() {
        updateDownloadJob?.cancel()
        updateDownloadJob = null
        if (updateDownloadId != -1L) {
            (getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(updateDownloadId)
            updateDownloadId = -1L
        }
        _uiState.update { it.copy(updateDownload = UpdateDownloadState.NotStarted) }
    }

    /**
     * Does nothing until the identity is loaded. Builds the whole snapshot from check and announce
     * in a single update.
     */
    fun refresh() {
        val state = _uiState.value
        if (state.deviceKey.isEmpty()) return

        viewModelScope.launch {
            // Clears any earlier message as the load starts.
            _uiState.update { it.copy(loading = true, message = null) }
            try {
                val check = api.check(state.deviceKey, state.deviceId, state.fingerprint.takeIf { it.isNotBlank() })
                // Announce info (subscription prices + the scrolling message +
                // the "update available" prompt) is best-effort: a failure here
                // must not block showing the panel status.
                val announce = try {
                    api.announce()
                } catch (_: Exception) {
                    null
                }
                val updateInfo = updateInfoFrom(announce)
                val status = check.status?.lowercase() ?: "pending"
                val trialMessage = trialMessageFrom(check)
                val announceMessage = announce
                    ?.takeIf { it.announceOn == 1 }
                    ?.announceMsg
                    ?.takeIf { it.isNotBlank() && it != dismissedAnnouncement }
                // Rates come from check first, then announce, then FALLBACK_RATES; an empty list
                // falls through to the next source.
                val rates = check.rates?.takeIf { it.isNotEmpty() }
                    ?: announce?.rates?.takeIf { it.isNotEmpty() }
                    ?: FALLBACK_RATES
                _uiState.update {
                    it.copy(
                        status = status,
                        customerName = check.customerName?.takeIf { v -> v.isNotBlank() },
                        expiresAt = check.expiresAt,
                        trialUsed = check.trialUsed == 1,
                        trialOpen = (check.trialOpen ?: 1) == 1,
                        trialMessage = trialMessage,
                        announcement = announceMessage,
                        rates = rates,
                        connected = true,
                        loading = false,
                        updateInfo = updateInfo
                    )
                }
                // Any non-pending status ends a running trial wait; with none running it just
                // clears trialWaiting.
                if (_uiState.value.status != "pending") {
                    stopTrialWait()
                }
            } catch (_: Exception) {
                // Only a failed check reaches here; a failed announce alone was already turned
                // into null above.
                _uiState.update {
                    it.copy(
                        connected = false,
                        loading = false,
                        message = "Could not reach the panel. Please check your connection and tap Reload."
                    )
                }
            }
        }
    }

    /**
     * Stores which field the screen marked as copied; null clears the mark.
     */
    fun setCopied(field: String?) {
        _uiState.update { it.copy(copiedField = field) }
    }

    /**
     * Hides the current announcement; polls don't bring the same text back, a new one shows.
     */
    fun dismissAnnouncement() {
        dismissedAnnouncement = _uiState.value.announcement ?: return
        _uiState.update { it.copy(announcement = null) }
    }

    fun setMessage(message: String?) {
        _uiState.update { it.copy(message = message) }
    }

    fun setShowTrialDialog(show: Boolean) {
        _uiState.update { it.copy(showTrialDialog = show) }
    }

    fun setShowSubscriptionDialog(show: Boolean) {
        _uiState.update { it.copy(showSubscriptionDialog = show) }
    }

    /**
     * The name must have at least two characters after trimming. The state snapshot is taken
     * before launching, so the request uses the deviceKey current at call time.
     */
    fun requestTrial(name: String, content: String) {
        val state = _uiState.value
        if (name.trim().length < 2) {
            setMessage("Please enter your name (2-60 characters).")
            return
        }
        viewModelScope.launch {
            // Closes the trial dialog and shows loading while the request runs.
            _uiState.update { it.copy(loading = true, message = null, showTrialDialog = false) }
            try {
                val result = api.selfTrial(state.deviceKey, name.trim(), content)
                val message = when (result.code) {
                    "QUEUED" -> "Your free trial is being created. Please wait — the timer below shows how long it usually takes."
                    "IN_PROGRESS" -> "Your trial is already being created."
                    "RATE_LIMIT" -> "Too many trial requests right now. Please try again in a little while."
                    "BLOCKED" -> "This device is not allowed to take a trial. Please contact your provider."
                    "TRIAL_USED" -> result.message ?: "You have already used your free trial. It cannot be given again."
                    "ALREADY_ACTIVE" -> "This device is already active."
                    else -> result.message ?: "Could not start the trial. Please try again."
                }
                _uiState.update { it.copy(loading = false, message = message) }
                // Only QUEUED and IN_PROGRESS mean a trial is underway, so only they start the
                // countdown; every other code just shows its message.
                if (result.code == "QUEUED" || result.code == "IN_PROGRESS") {
                    startTrialWait()
                }
            } catch (_: Exception) {
                _uiState.update { it.copy(loading = false, message = "Could not reach the panel. Please try again.") }
            }
        }
    }
    /**
     * All values are seconds: 120 is the countdown shown to the user, 10 the status poll interval,
     * 300 the hard limit.
     */
    companion object {
        const val TRIAL_WAIT_MAX_SECONDS = 300
        const val TRIAL_WAIT_POLL_SECONDS = 10
        const val TRIAL_WAIT_SECONDS = 120
    }

}
