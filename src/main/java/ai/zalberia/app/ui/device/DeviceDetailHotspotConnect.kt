/*
 * Tries to join the device's Wi-Fi hotspot and reports progress and errors through two Compose
 * states. It clears the error and sets the busy flag first. A connected result probes the resolved
 * address over HTTP, triggers a file-sync refresh, then refreshes the view model. A
 * manual-settings result opens the system Wi-Fi settings and shows guidance instead. Any thrown
 * error becomes the error message, falling back to a generic failure string when it has none.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceDetailUiState
import ai.zalberia.app.device.DeviceDetailViewModel
import ai.zalberia.app.device.http.DeviceHttpAccessPointResult
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun connectHotspot(
    context: Context,
    viewModel: DeviceDetailViewModel,
    isConnectingHotspot: MutableState<Boolean>,
    hotspotErrorMessage: MutableState<String?>,
    uiState: State<DeviceDetailUiState>
) {
    hotspotErrorMessage.value = null
    isConnectingHotspot.value = true
    runCatching {
        when (
            val result = AppGraph.deviceHttpAccessPointConnector.connect(uiState.value.device)
        ) {
            is DeviceHttpAccessPointResult.Connected -> {
                AppGraph.deviceHttpClient.probe(result.resolved)
                AppGraph.deviceFileSyncCoordinator.triggerRefresh("device_detail_ap_connected")
                viewModel.refresh()
            }

            DeviceHttpAccessPointResult.ManualSettingsRequired -> {
                // The user has to join the device hotspot from the system Wi-Fi settings
                AppGraph.deviceHttpAccessPointConnector.openSystemWifiSettings(context)
                hotspotErrorMessage.value =
                    context.getString(R.string.device_connect_hotspot_settings_guidance)
            }
        }
    }.onFailure { error ->
        hotspotErrorMessage.value = error.message
            ?: context.getString(R.string.device_connect_hotspot_failed)
    }
    // Runs after both success and failure because runCatching absorbs the throw, so the busy flag
    // is cleared either way.
    isConnectingHotspot.value = false
}
