/*
 * Holds device loading status; null deviceCount means no successful fetch yet.
 */
package ai.zalberia.app.ui.onboarding

data class OnboardingDeviceState(
    val deviceCount: Int? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
