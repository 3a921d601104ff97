// Stand-in for the sign-in SDK: the theme a host passes to its views (colours only).
package com.dradalin.api.ui

import androidx.compose.ui.graphics.Color

data class ClerkTheme(val colors: ClerkColors = ClerkColors())

data class ClerkColors(val palette: ClerkPalette = ClerkPalette())

data class ClerkPalette(
    val background: Color = Color.White,
    val foreground: Color = Color(0xFF212126),
    val danger: Color? = Color(0xFFEF4444),
)
