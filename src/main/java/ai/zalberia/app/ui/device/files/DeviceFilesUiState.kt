/*
 * Immutable snapshot of one device's file-sync screen: the device, its presence (offline by
 * default), its sync summary and its records (empty by default).
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import ai.zalberia.app.device.filesync.domain.DevicePresenceState

data class DeviceFilesUiState(
    val device: DeviceInfo,
    val presence: DevicePresenceState = DevicePresenceState.OFFLINE,
    val summary: DeviceFileSyncDeviceSummary,
    val records: List<DeviceFileSyncRecord> = emptyList(),
)
