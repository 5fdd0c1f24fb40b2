/*
 * Turns a saved theme mode and accent colour into the Material colour scheme, and publishes a
 * matching AbsColors set for the colours Material's scheme lacks. The AbsTheme function resolves
 * dark or light first, because the base scheme, the accent's container tint and the AbsColors
 * choice all depend on it. It then provides those colours and wraps the content in MaterialTheme,
 * where the AbsTheme object reads them back; outside that function the object gets the light set.
 */
package com.evronia.clone.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import com.evronia.clone.data.ThemeMode

/** Colours the screens read beside Material's scheme. */
@Immutable
data class AbsColors(
    val heading: Color,
    val muted: Color,
    val sunken: Color,
    val hairline: Color,
)

private val LightAbsColors = AbsColors(
    heading = Color(0xFF1B1B1F),
    muted = Color(0xFF5F6068),
    sunken = Color(0xFFEDEDF2),
    hairline = Color(0xFFD6D6DC),
)

private val DarkAbsColors = AbsColors(
    heading = Color(0xFFF2F2F6),
    muted = Color(0xFFA9AAB2),
    sunken = Color(0xFF26272C),
    hairline = Color(0xFF3A3B41),
)

/**
 * A static local: a new value recomposes the whole provided subtree instead of tracking single
 * readers, which suits a value that changes only with the theme mode.
 */
private val LocalAbsColors = staticCompositionLocalOf { LightAbsColors }

/**
 * The app theme: [mode] picks light or dark (AUTO follows the system), and a non-zero [accent]
 * (ARGB) replaces the primary colour.
 */
@Composable
fun AbsTheme(mode: ThemeMode, accent: Int, content: @Composable () -> Unit) {
    val dark = when (mode) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // 0 means no accent and keeps the base scheme's primary colours.
    val scheme = if (accent == 0) base else {
        val primary = Color(accent)
        // Picks readable text on the accent: a light primary such as Color.White (luminance 1)
        // gets black, and a dark one such as Color.Black gets white.
        val onPrimary = if (primary.luminance() > 0.5f) Color.Black else Color.White
        base.copy(
            primary = primary,
            onPrimary = onPrimary,
            primaryContainer = primary.copy(alpha = 0.25f).compositeOver(base.background),
            onPrimaryContainer = if (dark) Color.White else Color.Black,
        )
    }
    // These colours follow only light or dark, never the accent.
    CompositionLocalProvider(LocalAbsColors provides if (dark) DarkAbsColors else LightAbsColors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

object AbsTheme {
    val colors: AbsColors
        @Composable
        @ReadOnlyComposable
        get() = LocalAbsColors.current
}
