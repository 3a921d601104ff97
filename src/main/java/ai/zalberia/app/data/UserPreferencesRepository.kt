/*
 * Keeps four user settings in a Preferences DataStore and exposes each one as a Flow that maps
 * every stored snapshot to a typed value, using a default when the key is absent. Each setter is a
 * suspend call that writes one key in its own edit transaction. Callers collect the flows from a
 * coroutine, and the flows emit again after each write.
 */
package ai.zalberia.app.data

import ai.zalberia.app.core.locale.AppLanguage
import ai.zalberia.app.ui.theme.AppTheme
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * These strings are the stored key names, so renaming one stops previously saved values from
     * being read.
     */
    private val onboardingCompletedKey = booleanPreferencesKey("onboarding_completed")
    private val deviceActivatedKey = booleanPreferencesKey("device_activated")
    private val appThemeKey = stringPreferencesKey("app_theme")
    private val appLanguageKey = stringPreferencesKey("app_language")

    /**
     * This mapped Flow emits on a change to any key, not only this one.
     */
    val onboardingCompleted: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[onboardingCompletedKey] ?: false
    }

    val deviceActivated: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[deviceActivatedKey] ?: false
    }

    /**
     * When nothing is stored, fromStorage receives null and decides the result itself.
     */
    val appTheme: Flow<AppTheme> = dataStore.data.map { prefs ->
        AppTheme.fromStorage(prefs[appThemeKey])
    }

    // Without a stored choice, fall back to the locales set on the application.
    val appLanguage: Flow<AppLanguage> = dataStore.data.map { prefs ->
        prefs[appLanguageKey]?.let(AppLanguage::fromStorage)
            ?: AppLanguage.fromLocaleListCompat(AppCompatDelegate.getApplicationLocales())
    }

    /**
     * edit suspends until the change is persisted, and it leaves the other keys untouched.
     */
    suspend fun setOnboardingCompleted(completed: Boolean) {
        dataStore.edit { prefs ->
            prefs[onboardingCompletedKey] = completed
        }
    }

    suspend fun setDeviceActivated(activated: Boolean) {
        dataStore.edit { prefs ->
            prefs[deviceActivatedKey] = activated
        }
    }

    suspend fun setAppTheme(theme: AppTheme) {
        dataStore.edit { prefs ->
            prefs[appThemeKey] = theme.storageValue
        }
    }

    /**
     * Writing storageValue gives appLanguage a stored choice, so it stops falling back to the
     * application locales.
     */
    suspend fun setAppLanguage(language: AppLanguage) {
        dataStore.edit { prefs ->
            prefs[appLanguageKey] = language.storageValue
        }
    }
}
