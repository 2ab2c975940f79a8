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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsalin.tv.AppUpdate
import com.lorsalin.tv.ui.theme.uzairCard
import com.lorsalin.tv.ui.theme.uzairText
import com.lorsalin.tv.ui.theme.uzairTextSecondary

/** Downloads page — the update files the app saved in its Download folder, with their sizes. */
@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val files = remember {
        AppUpdate.apkFile(context).parentFile?.listFiles()?.filter { it.isFile && it.extension == "apk" }?.sortedBy { it.name }.orEmpty()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1230), Color(0xFF0D0D1E), Color(0xFF1B0B2E))))
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsDownloadsScreen.backIcon)
            Text("Downloads", color = uzairText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        if (files.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No downloads yet.", color = uzairText, fontSize = 17.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(files, key = { it.name }) { file ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().background(uzairCard, RoundedCornerShape(12.dp)).padding(16.dp),
                    ) {
                        Text(file.name, color = uzairText, fontSize = 17.sp, modifier = Modifier.weight(1f))
                        Text(AppUpdate.formatBytes(file.length()), color = uzairTextSecondary, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
