/*
 * Reads and sets the app-wide locale through AppCompatDelegate, converting via AppLanguage; an
 * empty locale list reads back as SYSTEM.
 */
package ai.zalberia.app.core.locale

import androidx.appcompat.app.AppCompatDelegate

object AppLocaleManager {
    fun currentAppLanguage(): AppLanguage {
        return AppLanguage.fromLocaleListCompat(AppCompatDelegate.getApplicationLocales())
    }

    fun applyLanguage(language: AppLanguage) {
        AppCompatDelegate.setApplicationLocales(language.toLocaleListCompat())
    }
}
