/*
 * Draws a circular avatar. It resolves the avatar URL through NetworkConfig and, when the result
 * is not blank, loads that image with Coil, cropped to fill the circle; otherwise it shows the
 * username's first character. The optional authToken is sent as an Authorization header only when
 * it is not blank.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.rlgram.network.NetworkConfig

@Composable
fun UserAvatar(
    username: String,
    avatarUrl: String?,
    modifier: Modifier = Modifier,
    authToken: String = ""
) {
    // The null-or-blank check below decides which branch draws: the remote image or the initial.
    val resolvedUrl = NetworkConfig.resolveAssetUrl(avatarUrl)

    // Clip comes before background, so both the fill and the cropped image stay inside the circle.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFF2C2C2E)),
        contentAlignment = Alignment.Center
    ) {
        if (!resolvedUrl.isNullOrBlank()) {
            val request = ImageRequest.Builder(LocalContext.current)
                .data(resolvedUrl)
                .apply {
                    // The empty default token adds no header, so the request carries no
                    // credentials.
                    if (authToken.isNotBlank()) {
                        addHeader("Authorization", authToken)
                    }
                }
                .crossfade(true)
                .build()

            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Example: "alice" gives "A"; an empty username falls back to "?".
            val initial = username.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            Text(
                text = initial,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
