package ai.zalberia.app.device.filesync.ble

/**
 * Reasons Bluetooth cannot be used right now.
 */
internal enum class BluetoothAvailabilityNotice {
    PERMISSION_REQUIRED,
    POWERED_OFF,
    UNSUPPORTED,
}
