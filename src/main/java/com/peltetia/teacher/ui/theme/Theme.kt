/*
 * Builds dark and light Material 3 colour schemes from shared colour constants and applies one of
 * them through RenaissanceTeacherTheme. The composable chooses a scheme from darkTheme. After each
 * composition, a SideEffect paints the status and navigation bars with that scheme's background
 * and sets the status-bar icon contrast. It then passes content to MaterialTheme together with the
 * shared Typography.
 */
package com.peltetia.teacher.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ─── Dark Colour Scheme (primary) ───────────────────────────────────────────
private val DarkColorScheme = darkColorScheme(
    primary           = PrimaryIndigo,
    onPrimary         = TextPrimaryDark,
    primaryContainer  = PrimaryIndigoContainer,
    onPrimaryContainer = TextPrimaryDark,

    secondary         = SecondaryViolet,
    onSecondary       = TextPrimaryDark,
    secondaryContainer = SecondaryVioletContainer,
    onSecondaryContainer = TextPrimaryDark,

    background        = DarkBackground,
    onBackground      = TextPrimaryDark,

    surface           = DarkSurface,
    onSurface         = TextPrimaryDark,

    surfaceVariant    = DarkSurfaceCard,
    onSurfaceVariant  = TextSecondaryDark,

    outline           = DarkBorder,
)

// ─── Light Colour Scheme ─────────────────────────────────────────────────────
private val LightColorScheme = lightColorScheme(
    primary           = PrimaryIndigo,
    onPrimary         = TextPrimaryDark,
    primaryContainer  = PrimaryIndigoContainer,
    onPrimaryContainer = TextPrimaryDark,

    secondary         = SecondaryViolet,
    onSecondary       = TextPrimaryDark,
    secondaryContainer = SecondaryVioletContainer,
    onSecondaryContainer = TextPrimaryDark,

    background        = LightBackground,
    onBackground      = TextPrimaryLight,

    surface           = LightSurface,
    onSurface         = TextPrimaryLight,

    surfaceVariant    = LightSurfaceCard,
    onSurfaceVariant  = TextSecondaryLight,

    outline           = LightBorder,
)

// ─── RenaissanceTeacherTheme ─────────────────────────────────────────────────
/**
 * Root composable that wraps the entire app.
 * - Defaults to dark mode.
 * - Sets the status and navigation bar colours to the theme background.
 */
@Composable
fun RenaissanceTeacherTheme(
    darkTheme: Boolean = true,   // Default ON
    content: @Composable () -> Unit,
) {
    // Both schemes use the same primary and secondary colours and the same on-colours for them,
    // including TextPrimaryDark in the light scheme. Only the background, surface, surfaceVariant
    // and outline roles differ.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Sync system bar colours and status bar icon colour with the active theme
    val view = LocalView.current
    // The cast below requires the view's context to be an Activity; edit-mode previews skip the
    // whole block.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            // True marks the bar as light so its icons are drawn dark, which suits the light
            // background; in dark mode the icons stay light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Provides the chosen colours and typography to everything inside content.
    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content,
    )
}
