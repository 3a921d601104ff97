/*
 * Holds one immutable snapshot of the device activation screen: scan results, activation progress,
 * Wi-Fi form input, identifiers reported by the device and the binding outcome. Every field has a
 * default, so the no-argument constructor gives the initial state, and new states are built with
 * copy or a fresh constructor call.
 */
package ai.zalberia.app.device

import ai.zalberia.app.device.filesync.ble.BluetoothAvailabilityNotice

data class DeviceActivationUiState(
    val devices: List<BlufiScannedDevice> = emptyList(),
    val isScanning: Boolean = false,
    val activationState: ActivationState = ActivationState.IDLE,
    val activationStep: ActivationStep = ActivationStep.SEARCH,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val wifiSsid: String = "",
    val wifiPassword: String = "",
    val deviceInfoPayload: String? = null,
    val identifiers: DeviceIdentifiers = DeviceIdentifiers(),
    val wifiConfigured: Boolean = false,
    val isBinding: Boolean = false,
    val bindSuccess: Boolean = false,
    val bindMessage: String? = null,
    val bluetoothNotice: BluetoothAvailabilityNotice? = null
)
