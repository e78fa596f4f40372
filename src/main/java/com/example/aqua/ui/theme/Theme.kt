/*
 * Wraps content in a Material 3 theme that always uses the fixed dark Ocean color scheme and the
 * shared Typography, with no check of the system dark mode setting.
 */
package com.example.aqua.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Color roles not set here keep the darkColorScheme defaults.
 */
private val AquaColorScheme = darkColorScheme(
    primary          = OceanPrimary,
    onPrimary        = OceanOnPrimary,
    primaryContainer = OceanSecondary,
    secondary        = OceanAccent,
    onSecondary      = OceanOnPrimary,
    tertiary         = OceanLight,
    background       = OceanDeep,
    onBackground     = OceanOnSurface,
    surface          = OceanSurface,
    onSurface        = OceanOnSurface,
    surfaceVariant   = OceanCard,
)

@Composable
fun AquaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AquaColorScheme,
        typography  = Typography,
        content     = content
    )
}
