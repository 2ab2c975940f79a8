/*
 * Renders the activation screen from the ActivationViewModel's uiState. It shows a scrolling
 * column with the instructions, the device row, the panel status, connection, trial and customer
 * details, and three action buttons. The trial, subscription and update dialogs are drawn outside
 * that column and appear only while their state fields ask for them. Every value is read from one
 * state snapshot per recomposition. User actions go back to the view model, which emits new state
 * and so drives the next recomposition. TrialDialog keeps its own name and content choice in
 * remembered state until submit, and CopyBox is the shared tile for labelled values that copy on
 * click.
 */
package com.lorsalin.tv

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsalin.tv.ui.theme.uzairBlack
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairCardEdge
import com.lorsalin.tv.ui.theme.uzairGold
import com.lorsalin.tv.ui.theme.uzairGreen
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

/** Months of each subscription package (the key into ActivationUiState.rates) and its label. */
private val SUBSCRIPTION_PACKAGES = listOf(
    "1" to R.string.subscription_package_1,
    "3" to R.string.subscription_package_3,
    "6" to R.string.subscription_package_6,
    "12" to R.string.subscription_package_12,
)

/**
 * Shown until the panel reports the device active: the device ID and key to send to the
 * provider, the panel status, the free trial and subscription dialogs, the panel's announcement
 * and the update prompt.
 */
@Composable
fun ActivationScreen(viewModel: ActivationViewModel) {
    // collectAsState turns the view model's StateFlow into Compose state, so each new uiState
    // value recomposes this screen. The State object itself, not only its value, is handed to
    // ActivationRowContent below.
    val state = viewModel.uiState.collectAsState()
    // s is the snapshot for this composition; every branch below reads it, so one recomposition
    // never mixes two different states.
    val s = state.value
    val config = LocalConfiguration.current
    // Only the type bits of uiMode are compared, so a TV is recognised by its UI mode type and
    // never by its screen size.
    val isTv = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Small phone screens get the compact layout; a TV never does.
    val compact = !isTv && config.screenHeightDp < 480
    // Worked cases: a phone with screenHeightDp 400 is compact and gets 20.sp, and a 700 dp phone
    // gets 26.sp. A TV gets 30.sp whatever its height, because isTv is tested first.
    val valueSize = when {
        isTv -> 30.sp
        compact -> 20.sp
        else -> 26.sp
    }

    // Compact mode shrinks both the outer padding and the gap between children. verticalScroll
    // keeps content reachable when it is taller than a short screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(uzairBlack)
            .verticalScroll(rememberScrollState())
            .padding(if (compact) 12.dp else 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
    ) {
        // The title shrinks from 28.sp to 22.sp in compact mode.
        Text(
            stringResource(R.string.activation_panel_title),
            color = uzairText,
            fontSize = if (compact) 22.sp else 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.activation_instruction),
            color = uzairTextSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        // The device ID and key row gets the raw State rather than s, plus the current clipboard
        // manager and the view model, so it can copy values and report the copy back.
        ActivationRowContent(compact, valueSize, state, isTv, LocalClipboardManager.current, viewModel)

        // The announcement card exists only when the panel sent text; null leaves no gap, because
        // the card is not composed at all.
        s.announcement?.let {
            Text(
                it,
                color = uzairGold,
                fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(uzairCard, RoundedCornerShape(12.dp))
                    .padding(12.dp),
            )
        }

        // Panel status: pending, active, expired, blocked or disabled; anything else reads as
        // pending.
        val statusText = stringResource(
            when (s.status) {
                "active" -> R.string.status_active
                "expired" -> R.string.status_expired
                "blocked" -> R.string.status_blocked
                "disabled" -> R.string.status_disabled
                else -> R.string.status_pending
            }
        )
        // The colour follows a narrower rule than the text above. "active" is green and "pending"
        // is gold, and every other value is red, including unknown ones. For example, a status of
        // "trial" reads as pending but is drawn in red.
        Text(
            stringResource(R.string.status_label, statusText),
            color = when (s.status) {
                "active" -> uzairGreen
                "pending" -> uzairGold
                else -> uzairRed
            },
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // Connection state is shown as its own line, independent of the panel status above it.
        Text(
            stringResource(if (s.connected) R.string.status_connected else R.string.status_not_connected),
            color = if (s.connected) uzairGreen else uzairTextSecondary,
            fontSize = 14.sp,
        )
        // The welcome row, with its crown icon and VIP badge, is composed only when the panel
        // reports a customer name.
        s.customerName?.let { name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.welcome_customer, name), color = uzairText, fontSize = 17.sp)
                Spacer(Modifier.width(8.dp))
                Image(painterResource(R.drawable.ic_crown), null, Modifier.size(20.dp))
                Text(stringResource(R.string.vip_badge), color = uzairGold, fontWeight = FontWeight.Bold)
            }
        }
        // The expiry line is shown only when expiresAt is not null.
        s.expiresAt?.let { Text(stringResource(R.string.expiry_label, it), color = uzairTextSecondary) }
        // Loading takes precedence over the connection error. While a check runs, the spinner
        // shows instead of check_error, even when connected is false.
        if (s.loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), color = uzairRed, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.loading_message), color = uzairTextSecondary)
            }
        } else if (!s.connected) {
            Text(stringResource(R.string.check_error), color = uzairRed)
        }
        // The general message is shown here, and the same value is passed to TrialDialog as its
        // error line.
        s.message?.let { Text(it, color = uzairText, textAlign = TextAlign.Center) }

        // Trial: closed comes before used, as in the view model's trial message.
        Text(
            stringResource(
                when {
                    // The order decides the overlap: with trialOpen false and trialUsed true, the
                    // line reads trial_closed, not trial_used.
                    !s.trialOpen -> R.string.trial_closed
                    s.trialUsed -> R.string.trial_used
                    else -> R.string.trial_available
                }
            ),
            color = if (s.trialOpen && !s.trialUsed) uzairGreen else uzairTextSecondary,
        )
        (s.trialMessage ?: if (!s.trialOpen) stringResource(R.string.trial_closed_message) else null)?.let {
            // The view model's trialMessage wins when present. Without it, a closed trial shows
            // the stock closed message, and an open trial shows nothing.
            Text(it, color = uzairTextSecondary, textAlign = TextAlign.Center)
        }
        // The waiting card is shown only while a trial request is pending on the panel.
        if (s.trialWaiting) {
            Column(
                Modifier
                    .background(uzairCard, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.trial_waiting_title), color = uzairText, fontWeight = FontWeight.Bold)
                // Before the timeout the card counts seconds left down; after it, the card counts
                // elapsed seconds up, using a different string.
                Text(
                    if (s.trialWaitTimedOut) {
                        stringResource(R.string.trial_waiting_overtime, s.trialWaitElapsedSeconds)
                    } else {
                        stringResource(R.string.trial_waiting_countdown, s.trialWaitSecondsLeft)
                    },
                    color = uzairGold,
                )
                Text(stringResource(R.string.trial_waiting_hint), color = uzairTextSecondary, fontSize = 13.sp)
            }
        }

        // All three buttons share one red colour set, built once for the row.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val colors = ButtonDefaults.buttonColors(containerColor = uzairRed, contentColor = uzairText)
            Button(onClick = RefreshAction(viewModel), colors = colors) {
                Text(stringResource(R.string.button_reload))
            }
            // The trial button is enabled under exactly the rule that colours the trial line
            // green: trials open and not yet used.
            Button(
                onClick = ShowTrialDialogAction(viewModel),
                enabled = s.trialOpen && !s.trialUsed,
                colors = colors,
            ) { Text(stringResource(R.string.button_pre_trial)) }
            Button(onClick = ShowSubscriptionDialogAction(viewModel), colors = colors) {
                Text(stringResource(R.string.button_subscription))
            }
        }
        Text(stringResource(R.string.reload_tip), color = uzairTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }

    // The dialogs sit outside the scrolling Column, so they overlay the screen instead of
    // scrolling with it. Each is composed only while its flag in uiState is set.
    if (s.showTrialDialog) TrialDialog(viewModel, s.message)
    // Both the close button and a dismiss request clear the view model flag; the dialog has no
    // local visibility of its own.
    if (s.showSubscriptionDialog) SubscriptionDialog(s.rates) { viewModel.setShowSubscriptionDialog(false) }
    // The update dialog shows whenever updateInfo is not null. "Later" goes through dismissUpdate,
    // which is expected to clear it.
    s.updateInfo?.let { info ->
        AppUpdateDialog(
            info = info,
            downloadState = s.updateDownload,
            onLater = viewModel::dismissUpdate,
            onNow = viewModel::startUpdateDownload,
            onInstall = viewModel::openUpdateInstaller,
            onOpenSettings = viewModel::openUnknownSourcesSettings,
            // The failed download is dropped before a new one starts, as on Home.
            onRetry = { viewModel.cancelUpdateDownload(); viewModel.startUpdateDownload() },
        )
    }
}

/** Name and content choice for a free trial; the view model's message shows a refused name. */
@Composable
private fun TrialDialog(viewModel: ActivationViewModel, message: String?) {
    // remember has no key, so the typed name survives recomposition while the dialog stays
    // composed. It starts empty again each time the dialog is removed and shown anew.
    val name = remember { mutableStateOf("") }
    // The content choice starts as "family"; the two chips switch it between the strings "family"
    // and "adult".
    val content = remember { mutableStateOf("family") }
    // Both an outside dismiss and the Cancel button only clear the dialog flag. The submit action
    // receives the two MutableState holders, so it can read their values at click time rather than
    // at composition.
    AlertDialog(
        onDismissRequest = { viewModel.setShowTrialDialog(false) },
        title = { Text(stringResource(R.string.trial_dialog_title), color = uzairText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Single-line name field; its change handler is given the state holder so it can
                // write the new text.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = NameChangeAction(name),
                    label = { Text(stringResource(R.string.trial_name_hint)) },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip's selected state is a string comparison with content.value, so
                    // exactly one of the two chips is selected at a time.
                    FilterChip(
                        selected = content.value == "family",
                        onClick = SelectFamilyAction(content),
                        label = { Text(stringResource(R.string.trial_content_family)) },
                    )
                    FilterChip(
                        selected = content.value == "adult",
                        onClick = TrialDialogAdultAction(content),
                        label = { Text(stringResource(R.string.trial_content_adult)) },
                    )
                }
                // A refused name shows here in red, under the chips, whenever the view model's
                // message is set.
                message?.let { Text(it, color = uzairRed) }
            }
        },
        confirmButton = {
            Button(
                onClick = TrialDialogSubmitAction(viewModel::requestTrial, name, content),
                colors = ButtonDefaults.buttonColors(containerColor = uzairRed, contentColor = uzairText),
            ) { Text(stringResource(R.string.trial_submit)) }
        },
        dismissButton = {
            OutlinedButton(onClick = { viewModel.setShowTrialDialog(false) }) {
                Text(stringResource(R.string.trial_cancel), color = uzairText)
            }
        },
        containerColor = uzairCard,
    )
}

/** The four packages priced from rates (a package without a rate is left out). */
@Composable
private fun SubscriptionDialog(rates: Map<String, Int>, onClose: () -> Unit) {
    // onClose serves both the dismiss request and the Close button, so both paths clear the same
    // flag.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.subscription_dialog_title), color = uzairText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows follow the order of SUBSCRIPTION_PACKAGES, not the map's order. Example:
                // rates {"12" to 100, "1" to 10} lists 1 month, then 12 months, and skips 3 and 6.
                SUBSCRIPTION_PACKAGES.forEach { (months, label) ->
                    rates[months]?.let { price ->
                        Text(
                            stringResource(R.string.subscription_price_format, stringResource(label), price),
                            color = uzairText,
                            fontSize = 17.sp,
                        )
                    }
                }
                // The payment methods and the gold notice are always shown, even when no package
                // has a rate.
                Text(stringResource(R.string.subscription_methods), color = uzairTextSecondary)
                Text(stringResource(R.string.subscription_not_live), color = uzairGold)
            }
        },
        confirmButton = {
            Button(
                onClick = onClose,
                colors = ButtonDefaults.buttonColors(containerColor = uzairRed, contentColor = uzairText),
            ) { Text(stringResource(R.string.subscription_close)) }
        },
        containerColor = uzairCard,
    )
}

/**
 * A labelled value that copies itself when clicked (or selected with the remote); a copied box
 * says so in place of the copy hint.
 */
@Composable
internal fun CopyBox(
    label: String,
    value: String,
    leadingIcon: @Composable () -> Unit,
    copied: Boolean,
    onCopy: () -> Unit,
    valueFontSize: TextUnit,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
) {
    // Focus is tracked locally so a remote's selection can be drawn; this flag is not kept in the
    // view model.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(cornerRadius)
    // onFocusChanged sits before clickable in the chain so it observes the clickable's focus. The
    // border colour goes by priority: focused first, then copied (green), else the plain card
    // edge.
    Row(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(uzairCard, shape)
            .border(2.dp, if (focused) uzairText else if (copied) uzairGreen else uzairCardEdge, shape)
            .clickable(onClick = onCopy)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(label, color = uzairTextSecondary, fontSize = 14.sp)
            Text(value, color = uzairText, fontSize = valueFontSize, fontWeight = FontWeight.Bold)
            // The bottom line swaps the copy hint for the copied message, and gold for green, when
            // copied is true.
            Text(
                stringResource(if (copied) R.string.copied_message else R.string.copy_button),
                color = if (copied) uzairGreen else uzairGold,
                fontSize = 13.sp,
            )
        }
    }
}
