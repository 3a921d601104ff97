/*
 * Lists the selectable themes, each tied to a persisted string and to label and description
 * resources, and decides whether a choice renders dark.
 */
package ai.zalberia.app.ui.theme

import ai.zalberia.app.R
import androidx.annotation.StringRes

enum class AppTheme(
    val storageValue: String,
    @StringRes val labelRes: Int,
    @StringRes val descriptionRes: Int,
) {
    SYSTEM("system", R.string.theme_option_system, R.string.theme_option_system_description),
    LIGHT("light", R.string.theme_option_light, R.string.theme_option_light_description),
    DARK("dark", R.string.theme_option_dark, R.string.theme_option_dark_description);

    /**
     * SYSTEM defers to the caller's flag, while LIGHT and DARK ignore it.
     */
    fun resolvesToDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased values such as "Dark" fall back
         * to SYSTEM.
         */
        fun fromStorage(value: String?): AppTheme {
            return values().firstOrNull { it.storageValue == value } ?: SYSTEM
        }
    }
}
