/*
 * Fetches the user's devices on a background coroutine and exposes the loading flag, device count
 * and error message as one StateFlow. A successful fetch also saves whether any device exists;
 * reset restores every field to its default.
 */
package ai.zalberia.app.ui.onboarding

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.device.DeviceApiService
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    private val prefsRepo = UserPreferencesRepository(application.userPreferencesDataStore)
    /**
     * The token lambda runs only when the service invokes it, so the token is read at call time,
     * not at construction.
     */
    private val api = DeviceApiService(
        tokenProvider = { AppGraph.tokenProvider.getToken() },
    )

    private val _state = MutableStateFlow(OnboardingDeviceState())
    val state: StateFlow<OnboardingDeviceState> = _state.asStateFlow()

    fun reset() {
        _state.value = OnboardingDeviceState()
    }

    fun refreshDevices() {
        viewModelScope.launch(Dispatchers.IO) {
            // Clears the previous error before the request but keeps any earlier deviceCount.
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            // On failure the earlier count also survives, and a fixed fallback message stands in
            // when the exception has none.
            api.fetchDevices()
                .onSuccess { devices ->
                    val count = devices.size
                    _state.value = _state.value.copy(
                        deviceCount = count,
                        isLoading = false,
                        errorMessage = null,
                    )
                    // Saves activation as count > 0: zero devices stores false, three stores true.
                    prefsRepo.setDeviceActivated(count > 0)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to load devices",
                    )
                }
        }
    }
}
