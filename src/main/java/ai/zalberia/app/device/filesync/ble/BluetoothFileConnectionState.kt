package ai.zalberia.app.device.filesync.ble

/**
 * Connection progress states, from IDLE through SCANNING and CONNECTING to CONNECTED.
 */
internal enum class BluetoothFileConnectionState {
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
}
