// Stand-in for the sign-in SDK: its theme as its views read it, overridable by a host's ClerkTheme.
package com.dradalin.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.dradalin.api.ui.ClerkColors
import com.dradalin.api.ui.ClerkTheme

private val LocalClerkTheme = staticCompositionLocalOf { ClerkTheme() }

object ClerkMaterialTheme {
    val colors: ClerkColors
        @Composable get() = LocalClerkTheme.current.colors

    val typography: Typography
        @Composable get() = MaterialTheme.typography
}

/** Applies [theme] to the views inside [content]; null keeps the theme in force. */
@Composable
fun ClerkThemeOverrideProvider(theme: ClerkTheme?, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalClerkTheme provides (theme ?: LocalClerkTheme.current), content = content)
}
