package ai.zalberia.app.device

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import ai.zalberia.app.device.filesync.domain.DevicePresenceState

/**
 * Screen state for one device. Presence starts OFFLINE and runtimeState stays null until loaded;
 * summary has no default and must be supplied.
 */
data class DeviceDetailUiState(
    val device: DeviceInfo,
    val runtimeState: DeviceState? = null,
    val presence: DevicePresenceState = DevicePresenceState.OFFLINE,
    val summary: DeviceFileSyncDeviceSummary,
    val isRefreshing: Boolean = false,
    val isRenaming: Boolean = false,
    val errorMessage: String? = null
)
