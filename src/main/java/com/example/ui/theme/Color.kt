package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Light mode colors
val PrimaryGreen = Color(0xFF0A5C36)
val PrimaryGreenLight = Color(0xFF138A52)
/**
 * PrimaryGreenDark also serves as the dark scheme's primaryContainer.
 */
val PrimaryGreenDark = Color(0xFF053B22)

val SecondaryGold = Color(0xFFD4A017)

val BackgroundLight = Color(0xFFFFFFFF)
val SurfaceLight = Color(0xFFF8FAF8)        // Soft grey surface
val TextDark = Color(0xFF1A1C19)

// Dark mode colors
val PrimaryGreen80 = Color(0xFF75DC9E)
val SecondaryGold80 = Color(0xFFFFD568)
val BackgroundDark = Color(0xFF0E100E)      // Deep dark grey
val SurfaceDark = Color(0xFF121412)
val TextLight = Color(0xFFE2E3DE)
