/*
 * Holds one immutable snapshot of device-related UI values. Its defaults describe an empty state:
 * no devices, no selection, no battery, presence OFFLINE, no Bluetooth notice and not loading.
 */
package ai.zalberia.app.ui.tabs

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceState
import ai.zalberia.app.device.filesync.ble.BluetoothAvailabilityNotice
import ai.zalberia.app.device.filesync.domain.DevicePresenceState

data class HomeDeviceQuickAccessUiState(
    val devices: List<DeviceInfo> = emptyList(),
    val selectedDevice: DeviceInfo? = null,
    val battery: DeviceState.Battery? = null,
    val presence: DevicePresenceState = DevicePresenceState.OFFLINE,
    val bluetoothNotice: BluetoothAvailabilityNotice? = null,
    val isLoading: Boolean = false,
)
