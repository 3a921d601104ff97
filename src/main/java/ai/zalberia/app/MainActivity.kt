package ai.zalberia.app

import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.ui.RootApp
import ai.zalberia.app.ui.theme.AppTheme
import ai.zalberia.app.ui.theme.ZalberiaTheme
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * App entry point - hosts the Compose tree and opts into edge-to-edge drawing. The root [ZalberiaTheme]
 * resolves the user's theme choice ([UserPreferencesRepository.appTheme]: light/dark/system), defaulting
 * to `system` until the stored value arrives. The same resolved state drives the edge-to-edge system-bar
 * styles below, so the status/nav bar icons flip with the palette.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Remember the repository so it survives recompositions.
            val kit = remember {
                UserPreferencesRepository(applicationContext.userPreferencesDataStore)
            }
            val appThemeState by kit.appTheme.collectAsStateWithLifecycle(AppTheme.SYSTEM)
            // Flip the system-bar icons whenever the resolved palette changes (theme tap or OS dark-mode
            // toggle while following system) so they're legible against the active background.
            val darkTheme = isSystemInDarkTheme()
            val onDark = appThemeState.resolvesToDark(darkTheme)
            SideEffect {
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(
                        lightScrim = 0,
                        darkScrim = 0,
                        detectDarkMode = { onDark },
                    ),
                    navigationBarStyle = SystemBarStyle.auto(
                        lightScrim = LightSystemBarScrim,
                        darkScrim = DarkSystemBarScrim,
                        detectDarkMode = { onDark },
                    ),
                )
            }
            // Resolve the user's theme (light / dark / follow-system) off the repository's flow:
            // `system` tracks the device, while any explicit choice pins that palette.
            ZalberiaTheme(appThemeState) {
                RootApp()
            }
        }
    }
}
