/*
 * Shows the panel's current announcement and app-update notice, fetched once when the screen
 * enters composition and again on each Reload tap. The load function resets the loading and failed
 * flags, then launches a coroutine that calls api.announce() on the IO dispatcher and stores the
 * result or sets failed. The when block reads those flags to pick one state: a spinner, an error
 * message, an empty state, or one or two NotificationCard entries.
 */
package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsalin.tv.R
import com.lorsalin.tv.data.AnnounceResponse
import com.lorsalin.tv.data.createPanelApi
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairRed
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Notifications page — shows the latest panel announcement / update on a dark gradient background. */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // remember keeps the one API instance across recompositions instead of building a new one each
    // time.
    val api = remember { createPanelApi() }
    val scope = rememberCoroutineScope()
    var announce by remember { mutableStateOf<AnnounceResponse?>(null) }
    // loading starts true so the first frame shows the spinner before LaunchedEffect has run load.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // finally clears loading on both success and failure; if the request fails, announce keeps its
    // previous value, but the failed flag hides it.
    fun load() {
        loading = true; failed = false
        scope.launch {
            // Only a successful call assigns announce; any Exception leaves it alone and sets
            // failed instead.
            try { announce = withContext(Dispatchers.IO) { api.announce() } }
            catch (_: Exception) { failed = true }
            finally { loading = false }
        }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E))))
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = uzairText) }
            Text("Notifications", color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes up the free width, which pushes Reload to the trailing
            // edge of the header.
            Spacer(Modifier.weight(1f))
            // Each tap resets the flags and launches a new request through load.
            IconButton(onClick = { load() }) { Icon(Icons.Filled.Refresh, contentDescription = "Reload", tint = uzairText) }
        }
        Spacer(Modifier.height(12.dp))

        // Branch order matters: while loading is true the spinner shows even if failed is still
        // set, and failed is checked before the result is read.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = uzairRed) }
            failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Could not reach the panel. Tap Reload to try again.", color = uzairText, fontSize = 16.sp)
            }
            else -> {
                val a = announce
                // A message of only spaces counts as no announcement, so announceOn 1 with "  "
                // gives false here.
                val hasAnnouncement = a != null && a.announceOn == 1 && !a.announceMsg.isNullOrBlank()
                // An update needs only updateOn == 1; a blank message is covered by the fallback
                // text below.
                val hasUpdate = a != null && a.updateOn == 1
                // A null response makes both flags false, so it also lands in this empty state.
                if (!hasAnnouncement && !hasUpdate) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Filled.Notifications, contentDescription = null, modifier = Modifier.size(48.dp), tint = uzairTextSecondary)
                            Spacer(Modifier.height(12.dp))
                            Text(stringResource(R.string.home_no_notifications), color = uzairText, fontSize = 17.sp)
                        }
                    }
                } else {
                    Column {
                        if (hasAnnouncement) {
                            // Safe calls are still needed because hasAnnouncement does not
                            // smart-cast a to non-null; a null or blank title falls back to
                            // "Announcement".
                            NotificationCard(a?.announceTitle?.takeIf { it.isNotBlank() } ?: "Announcement", a?.announceMsg ?: "")
                            Spacer(Modifier.height(12.dp))
                        }
                        if (hasUpdate) {
                            // A null version name gives the title "App update: ", and a null or
                            // blank message uses the default sentence.
                            NotificationCard("App update: ${a?.updateVersionName ?: ""}", a?.updateMsg?.takeIf { it.isNotBlank() } ?: "A new version of the app is available.")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one full-width rounded card with a bold title above the body text in the secondary colour.
 */
@Composable
private fun NotificationCard(title: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(uzairCard, RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        Text(title, color = uzairText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = uzairTextSecondary, fontSize = 15.sp)
    }
}
