/*
 * Named stages of a Bluetooth device operation.
 */
package ai.zalberia.app.device.bluetooth

enum class BluetoothDeviceControlProgress {
    SCANNING,
    CONNECTING,
    SYNCING_TIME,
    LOADING_STATE,
    LOADING_SETTINGS,
    SAVING_SETTINGS,
}
