/*
 * Keeps the device screen's state in a StateFlow and changes it from coroutines that call the
 * device API. loadDevices and revoke each first set a busy flag and clear old messages. Then, on
 * the IO dispatcher, each folds the call's Result into new data plus status text, or into an error
 * message. Every change goes through updateState, so both flows can run at once without
 * overwriting each other's fields.
 */
package ai.zalberia.app.device

import ai.zalberia.app.core.AppGraph
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The default service reads its token through AppGraph's token provider.
 */
class MyDevicesViewModel(
    private val api: DeviceApiService = DeviceApiService(tokenProvider = { AppGraph.tokenProvider.getToken() })
) : ViewModel() {

    private val _uiState = MutableStateFlow(MyDevicesUiState())
    val uiState: StateFlow<MyDevicesUiState> = _uiState.asStateFlow()

    fun setTokenProvider(provider: suspend () -> String?) {
        api.setTokenProvider(provider)
    }

    fun loadDevices() {
        viewModelScope.launch(Dispatchers.IO) {
            // Clears both messages so a stale error or status isn't shown beside the new result.
            updateState { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            api.fetchDevices().fold(
                onSuccess = { list ->
                    updateState {
                        // Example: an empty list sets statusMessage to "No devices yet", while
                        // three devices leave it null.
                        it.copy(
                            devices = list,
                            isLoading = false,
                            statusMessage = if (list.isEmpty()) "No devices yet" else null
                        )
                    }
                },
                onFailure = { err ->
                    updateState {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Failed to fetch devices"
                        )
                    }
                }
            )
        }
    }

    fun revoke(device: DeviceInfo) {
        // Ignore while another unbind request is in flight
        if (_uiState.value.isSubmitting) return
        // This is set on the caller's thread before launching, so a repeat call made right after
        // sees isSubmitting true and returns.
        updateState { it.copy(isSubmitting = true, statusMessage = null, errorMessage = null) }

        viewModelScope.launch(Dispatchers.IO) {
            api.revokeDevice(device.id).fold(
                onSuccess = {
                    updateState {
                        // Removes the device locally by id instead of reloading, so the last
                        // removal yields the "No devices yet" message.
                        val newList = it.devices.filterNot { d -> d.id == device.id }
                        it.copy(
                            isSubmitting = false,
                            devices = newList,
                            statusMessage = if (newList.isEmpty()) "No devices yet" else "Device unlinked"
                        )
                    }
                },
                onFailure = { err ->
                    updateState {
                        // The device list stays unchanged when unbinding fails.
                        it.copy(
                            isSubmitting = false,
                            errorMessage = err.message ?: "Failed to unbind device"
                        )
                    }
                }
            )
        }
    }

    private fun updateState(transform: (MyDevicesUiState) -> MyDevicesUiState) {
        // Applies the transform atomically, so updates from concurrent coroutines are not lost.
        _uiState.update(transform)
    }
}
