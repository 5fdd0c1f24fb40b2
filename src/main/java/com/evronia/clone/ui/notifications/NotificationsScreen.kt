/*
 * Shows the notifications page: a top bar with a back button calling [onBack], and a centred "No
 * notifications" line. It reads no data and holds no state, so it always shows the same content.
 */
package com.evronia.clone.ui.notifications

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evronia.clone.ui.theme.AbsTheme

/**
 * Stateless. Back navigation is entirely up to the caller through [onBack].
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    // The content uses the Scaffold padding, so the centred text stays clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notifications") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No notifications", color = AbsTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
