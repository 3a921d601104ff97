/*
 * Builds fixed dark and light Material 3 color schemes from the palette constants and applies one
 * of them with the shared Typography. ZalberiaTheme asks AppTheme whether to go dark, passing the
 * current system setting, then wraps the content in MaterialTheme.
 */
package ai.zalberia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep the Material 3 dark defaults, and the accent roles match the light scheme,
 * so only the neutral colors differ.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentMain,
    onPrimary = Color.White,
    secondary = AccentLight,
    onSecondary = Color.White,
    tertiary = AccentDark,
    onTertiary = Color.White,
    background = BgPrimaryDark,
    onBackground = TextPrimaryDark,
    surface = CardDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = BgSecondaryDark,
    onSurfaceVariant = TextSecondaryDark,
    error = Error,
    outline = TextTertiaryDark
)

private val LightColorScheme = lightColorScheme(
    primary = AccentMain,
    onPrimary = Color.White,
    secondary = AccentLight,
    onSecondary = Color.White,
    tertiary = AccentDark,
    onTertiary = Color.White,
    background = BgPrimaryLight,
    onBackground = TextPrimaryLight,
    surface = CardLight,
    onSurface = TextPrimaryLight,
    surfaceVariant = BgSecondaryLight,
    onSurfaceVariant = TextSecondaryLight,
    error = Error,
    outline = TextTertiaryLight
)

@Composable
fun ZalberiaTheme(
    appTheme: AppTheme = AppTheme.SYSTEM,
    content: @Composable () -> Unit
) {
    // With SYSTEM, the result follows the device dark-mode setting read here, while LIGHT and DARK
    // override it.
    val darkTheme = appTheme.resolvesToDark(isSystemInDarkTheme())

    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
