/*
 * Stores the chosen app theme through the preferences repository, and must be called from a
 * coroutine.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.ui.theme.AppTheme

internal suspend fun saveAppTheme(
    repository: UserPreferencesRepository,
    theme: AppTheme,
) {
    repository.setAppTheme(theme)
}
