/*
 * Connection stages as enum constants, whose ordinals follow declaration order.
 */
package ai.zalberia.app.device.filesync.ble

enum class BluetoothFileConnectionState {
    IDLE,
    SCANNING,
    CONNECTING,
    CONNECTED,
}
