package com.lorsalin.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours, after R.color's names (res/values/colors.xml holds the same values).
val uzairBlack = Color(0xFF0B0B0F)
val uzairCard = Color(0xFF1C1C24)
val uzairCardEdge = Color(0xFF33333F)
val uzairGold = Color(0xFFD4A937)
val uzairGreen = Color(0xFF2EAD5B)
val uzairRed = Color(0xFFE53935)
val uzairSurface = Color(0xFF14141A)
val uzairText = Color(0xFFF2F2F2)
val uzairTextSecondary = Color(0xFFA8A8B3)

/** The app's dark Material 3 theme: light text on dark surfaces, a red accent, a gold highlight. */
@Composable
fun LorsaLinTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = uzairRed,
            onPrimary = uzairText,
            secondary = uzairGold,
            onSecondary = uzairBlack,
            background = uzairBlack,
            onBackground = uzairText,
            surface = uzairSurface,
            onSurface = uzairText,
            surfaceVariant = uzairCard,
            onSurfaceVariant = uzairTextSecondary,
            outline = uzairCardEdge,
            error = uzairRed,
        ),
        content = content,
    )
}
