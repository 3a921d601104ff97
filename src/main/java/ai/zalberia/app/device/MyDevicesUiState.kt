/*
 * Immutable snapshot of the device screen: its list, busy flags and messages.
 */
package ai.zalberia.app.device

data class MyDevicesUiState(
    val devices: List<DeviceInfo> = emptyList(),
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
