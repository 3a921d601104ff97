/*
 * Builds the root screen state by merging two stored preference flags with Clerk's initialization
 * and user flows into one StateFlow. Separately, it clears device activation whenever the user
 * flow reports no user, and markOnboardingCompleted writes a flag that flows back into the same
 * state.
 */
package ai.zalberia.app.viewmodel

import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dradalin.api.Clerk
import com.dradalin.api.user.User
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RootViewModel(application: Application) : AndroidViewModel(application) {

    private val prefsRepo = UserPreferencesRepository(application.userPreferencesDataStore)

    /**
     * Each emission from any of the four sources rebuilds the state, but combine waits until all
     * four have emitted once, so subscribers see the all-false default until then; sharing stops
     * five seconds after the last subscriber leaves.
     */
    private val _uiState: StateFlow<RootUiState> = combine(
        prefsRepo.onboardingCompleted,
        prefsRepo.deviceActivated,
        Clerk.isInitialized,
        Clerk.userFlow,
    ) { onboardingCompleted, deviceActivated, isInitialized, user: User? ->
        RootUiState(
            isInitialized = isInitialized,
            isSignedIn = user != null,
            onboardingCompleted = onboardingCompleted,
            deviceActivated = deviceActivated,
            userId = user?.id,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        RootUiState()
    )
    val uiState: StateFlow<RootUiState> = _uiState

    init {
        // Signing out clears the device activation flag
        viewModelScope.launch {
            // This collector runs for the whole ViewModel scope regardless of uiState subscribers,
            // so every null emission resets activation.
            Clerk.userFlow.collect { user ->
                if (user == null) {
                    prefsRepo.setDeviceActivated(false)
                }
            }
        }
    }

    /**
     * The stored value returns through prefsRepo.onboardingCompleted into uiState.
     */
    fun markOnboardingCompleted() {
        viewModelScope.launch {
            prefsRepo.setOnboardingCompleted(true)
        }
    }
}
