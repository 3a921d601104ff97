/*
 * Persists the chosen language, launches a background profile update with the device time zone and
 * the language's summary code, and then applies the locale to the running app.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppLanguage
import ai.zalberia.app.core.locale.AppLocaleManager
import ai.zalberia.app.data.UserPreferencesRepository
import java.util.TimeZone
import kotlinx.coroutines.launch

internal suspend fun applyLanguage(
    repository: UserPreferencesRepository,
    language: AppLanguage,
) {
    repository.setAppLanguage(language)
    // Launching on the app-wide scope lets this function return without waiting for the network
    // update.
    AppGraph.appScope.launch {
        // Best-effort sync of the language preference; failures are ignored.
        runCatching {
            AppGraph.profileRepository.updateLanguagePreference(
                TimeZone.getDefault().id,
                language.summaryLanguageCode,
            )
        }
    }
    AppLocaleManager.applyLanguage(language)
}
