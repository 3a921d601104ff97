/*
 * Immutable snapshot of the root screen's startup flags and signed-in user, defaulting to all
 * false.
 */
package ai.zalberia.app.viewmodel

data class RootUiState(
    val isInitialized: Boolean = false,
    val isSignedIn: Boolean = false,
    val onboardingCompleted: Boolean = false,
    val deviceActivated: Boolean = false,
    val userId: String? = null
)
