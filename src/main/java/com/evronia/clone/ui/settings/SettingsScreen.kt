/*
 * Shows the settings page with theme mode and accent colour. All current values come from the
 * caller, and every choice goes back through [onModeChange] or [onAccentChange], so the screen
 * keeps no state. The theme is a radio list built from ThemeMode's entries. The accent is a row of
 * round swatches, with a check on the one equal to [currentAccent].
 */
package com.evronia.clone.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evronia.clone.data.ThemeMode
import com.evronia.clone.ui.theme.AbsTheme

/** Accent choices as ARGB; 0 is "none chosen". */
private val ACCENTS = listOf(
    "Default" to 0,
    "Purple" to 0xFF6750A4.toInt(),
    "Blue" to 0xFF1E88E5.toInt(),
    "Green" to 0xFF2E7D32.toInt(),
    "Orange" to 0xFFEF6C00.toInt(),
    "Red" to 0xFFC62828.toInt(),
)

/**
 * Stateless. The selected mode and accent are drawn from the parameters only, so they change only
 * when the caller passes new values.
 */
@Composable
fun SettingsScreen(
    currentMode: ThemeMode,
    currentAccent: Int,
    onModeChange: (ThemeMode) -> Unit,
    onAccentChange: (Int) -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text("Theme", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            // Each enum name is lowercased and then given a capital first letter; for example, an
            // entry named DARK would read "Dark".
            ThemeMode.entries.forEach { mode ->
                val label = mode.name.lowercase().replaceFirstChar(Char::uppercase)
                // The whole row is the selectable target with the radio-button role. That is why
                // the RadioButton below has a null onClick, so a tap is handled once.
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(currentMode == mode, role = Role.RadioButton) { onModeChange(mode) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = currentMode == mode, onClick = null)
                    Text(label, Modifier.padding(start = 12.dp), color = AbsTheme.colors.heading)
                }
            }
            Text("Accent colour", Modifier.padding(top = 24.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ACCENTS.forEach { (name, argb) ->
                    val fill = if (argb == 0) AbsTheme.colors.sunken else Color(argb)
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(fill)
                            .border(1.dp, AbsTheme.colors.hairline, CircleShape)
                            .clickable { onAccentChange(argb) }
                            .semantics { contentDescription = "Accent $name" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Exact match against currentAccent, so at most one swatch shows the
                        // check.
                        if (argb == currentAccent) {
                            // The check's colour follows the fill's luminance: black on fills
                            // above 0.5 and white on darker ones, so it stays visible on each
                            // swatch.
                            val tint = if (fill.luminance() > 0.5f) Color.Black else Color.White
                            Icon(Icons.Filled.Check, "Selected", tint = tint)
                        }
                    }
                }
            }
        }
    }
}
