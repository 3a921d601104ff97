package ai.zalberia.app.device.filesync.ble

// Orders devices by RSSI, strongest signal first.
class BluetoothFileVisibleDeviceRssiComparator : Comparator<BluetoothFileVisibleDevice> {
    override fun compare(a: BluetoothFileVisibleDevice, b: BluetoothFileVisibleDevice): Int =
        compareValues(b.rssi, a.rssi)
}
