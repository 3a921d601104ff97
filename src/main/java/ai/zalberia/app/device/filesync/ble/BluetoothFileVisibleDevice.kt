/*
 * Holds one scan result: name, address and RSSI, plus the module-internal BluetoothDevice handle.
 */
package ai.zalberia.app.device.filesync.ble

import android.bluetooth.BluetoothDevice

data class BluetoothFileVisibleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    internal val bluetoothDevice: BluetoothDevice
)
