package ai.zalberia.app.device

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import ai.zalberia.app.device.filesync.domain.DevicePresenceState

/**
 * Screen state for one device. Presence starts OFFLINE and deviceState stays null until loaded;
 * fileSummary has no default and must be supplied.
 */
data class DeviceDetailUiState(
    val device: DeviceInfo,
    val deviceState: DeviceState? = null,
    val presence: DevicePresenceState = DevicePresenceState.OFFLINE,
    val fileSummary: DeviceFileSyncDeviceSummary,
    val isLoadingState: Boolean = false,
    val isRenaming: Boolean = false,
    val errorMessage: String? = null
)
