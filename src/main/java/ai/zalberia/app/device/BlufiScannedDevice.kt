/*
 * Scan result that carries display data and the BluetoothDevice used by connect.
 */
package ai.zalberia.app.device

import android.bluetooth.BluetoothDevice

data class BlufiScannedDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    internal val device: BluetoothDevice
)
