/*
 * Reasons Bluetooth cannot be used, one enum constant per reason.
 */
package ai.zalberia.app.device.filesync.ble

enum class BluetoothAvailabilityNotice {
    PERMISSION_REQUIRED,
    POWERED_OFF,
    UNSUPPORTED,
}
