package com.example.aqua.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Palette "Ocean" ────────────────────────────────────────────
val OceanDeep      = Color(0xFF0A1628)   // sfondo principale
val OceanSurface   = Color(0xFF0D2137)   // card, sheet
val OceanCard      = Color(0xFF112840)   // overlay elevato
val OceanPrimary   = Color(0xFF00BCD4)   // azzurro principale
val OceanSecondary = Color(0xFF006064)   // azzurro scuro
val OceanAccent    = Color(0xFF00E5FF)   // accent luminoso
val OceanLight     = Color(0xFF80DEEA)   // azzurro chiaro
val OceanOnPrimary = Color(0xFF002022)   // testo su primary
val OceanOnSurface = Color(0xFFE0F7FA)   // testo su surface
val OceanSubtext   = Color(0xFF90A4AE)   // testo secondario
/**
 * Not mapped into AquaColorScheme, so MaterialTheme.colorScheme never exposes these two; use them
 * directly.
 */
val CoralAccent    = Color(0xFFFF6B6B)
val GoldAccent     = Color(0xFFFFD54F)
