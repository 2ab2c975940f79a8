/*
 * Holds one immutable snapshot of the activation screen, which ActivationViewModel replaces
 * through copy on each change.
 */
package com.lorsalin.tv

/**
 * Defaults describe the screen before the panel answers: status pending, loading true, trial
 * counted as open, FALLBACK_RATES prices, and no update prompt or download started.
 */
data class ActivationUiState(
    val deviceId: String = "",
    val deviceKey: String = "",
    val fingerprint: String = "",
    val status: String = "pending",
    val customerName: String? = null,
    val expiresAt: String? = null,
    val trialUsed: Boolean = false,
    val trialOpen: Boolean = true,
    val trialMessage: String? = null,
    val announcement: String? = null,
    val rates: Map<String, Int> = FALLBACK_RATES,
    val connected: Boolean = false,
    val loading: Boolean = true,
    val message: String? = null,
    val copiedField: String? = null,
    val showTrialDialog: Boolean = false,
    val showSubscriptionDialog: Boolean = false,
    val trialWaiting: Boolean = false,
    val trialWaitSecondsLeft: Int = 0,
    val trialWaitElapsedSeconds: Int = 0,
    val trialWaitTimedOut: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val updateDismissedCode: Int = 0,
    val updateDownload: UpdateDownloadState = UpdateDownloadState.NotStarted,
)
