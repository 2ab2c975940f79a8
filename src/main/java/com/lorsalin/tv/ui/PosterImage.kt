package com.lorsalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import com.lorsalin.tv.ui.theme.uzairText

/**
 * Tries to show the poster image. If no image is available shows a styled
 * fallback (dark gradient + first letter of the title). Uses Coil so loaded
 * posters are cached to disk + memory and reused on the next appearance.
 */
@Composable
fun PosterImage(
    imageUrl: String?,
    title: String,
    modifier: Modifier = Modifier,
) {
    // The gradient shows behind the letter, and through the image area until a poster paints.
    val brush = Brush.verticalGradient(listOf(Color(0xFF3A0D0D), Color(0xFF1B0B2E)))
    Box(
        modifier = modifier.background(brush),
        contentAlignment = Alignment.Center,
    ) {
        // Title first letter as fallback (rendered underneath the real image, so the
        // image effectively replaces it once loaded).
        val firstLetter = title.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
        // A blank title shows "?", and "  avatar" shows "A".
        Text(
            text = firstLetter,
            color = uzairText.copy(alpha = 0.55f),
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
        // Null or blank URLs skip the request entirely, so only the letter fallback appears.
        if (!imageUrl.isNullOrBlank()) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .size(Size(400, 600)) // poster aspect ratio
                .diskCachePolicy(CachePolicy.ENABLED)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .build()
            // This is drawn after the Text, so it sits on top and covers the letter once painted.
            AsyncImage(
                model = request,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
