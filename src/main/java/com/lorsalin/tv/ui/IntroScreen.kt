package com.lorsalin.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorsalin.tv.R
import com.lorsalin.tv.ui.theme.uzairBlack
import kotlinx.coroutines.delay

/** Shows the logo on the app's background for a moment, then hands on to the app. */
@Composable
fun IntroScreen(onIntroDone: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(1500)
        onIntroDone()
    }
    Box(Modifier.fillMaxSize().background(uzairBlack), contentAlignment = Alignment.Center) {
        Image(painterResource(R.drawable.uzair_khan_logo), contentDescription = null, modifier = Modifier.size(160.dp))
    }
}
