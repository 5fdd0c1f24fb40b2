/*
 * Shows an app icon as a rounded, clipped image when the drawable can be rasterized. Otherwise it
 * shows a rounded tile in the theme's container colors with the label's first letter. The label is
 * also the image's content description.
 */
package com.evronia.clone.ui.components

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import java.util.Locale

@Composable
fun AppIcon(
    drawable: Drawable?,
    fallbackLabel: String,
    modifier: Modifier = Modifier.size(48.dp),
) {
    // The bitmap is cached per drawable, so recompositions reuse it. A null drawable and a
    // conversion exception both give null, which selects the letter tile.
    val bmp = remember(drawable) {
        runCatching { drawable?.toBitmap(144, 144)?.asImageBitmap() }.getOrNull()
    }
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = fallbackLabel,
            modifier = modifier.clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // An empty label leaves the tile blank, and Locale.ROOT keeps the uppercasing the same
            // whatever the device locale.
            Text(fallbackLabel.take(1).uppercase(Locale.ROOT),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium)
        }
    }
}
