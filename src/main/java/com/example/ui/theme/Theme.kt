/*
 * Picks a Material 3 color scheme and applies it to the given content through MaterialTheme.
 * Wallpaper-based dynamic colors are used only when they are requested and the device runs API S
 * or newer. Otherwise the fixed green-and-gold dark or light scheme is chosen by the darkTheme
 * flag, which follows the system setting by default.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = PrimaryGreen80,
    onPrimary = Color(0xFF00391F),
    primaryContainer = PrimaryGreenDark,
    onPrimaryContainer = Color(0xFFA1F5BA),
    secondary = SecondaryGold80,
    onSecondary = Color(0xFF432C00),
    background = BackgroundDark,
    onBackground = TextLight,
    surface = SurfaceDark,
    onSurface = TextLight
)

private val LightColorScheme = lightColorScheme(
    primary = PrimaryGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3F8DC),
    onPrimaryContainer = Color(0xFF00210F),
    secondary = SecondaryGold,
    onSecondary = Color.Black,
    background = BackgroundLight,
    onBackground = TextDark,
    surface = SurfaceLight,
    onSurface = TextDark
)

/**
 * dynamicColor defaults to false, so callers get the fixed palettes unless they opt in.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The dynamic scheme functions exist only from API S, so on older devices the fixed
        // schemes are used even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
