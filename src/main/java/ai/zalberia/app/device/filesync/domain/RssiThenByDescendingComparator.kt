/*
 * Comparator that breaks the delegate's ties by signal strength, so an RSSI of -40 sorts before
 * -70.
 */
package ai.zalberia.app.device.filesync.domain

internal class RssiThenByDescendingComparator(
    private val delegate: Comparator<DeviceFileSyncCoordinator.OwnedBluetoothMatch>,
) : Comparator<DeviceFileSyncCoordinator.OwnedBluetoothMatch> {
    override fun compare(
        left: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
        right: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
    ): Int {
        val primary = delegate.compare(left, right)
        if (primary != 0) return primary
        // Right is compared before left to give descending order.
        return compareValues(right.bluetoothDevice.rssi, left.bluetoothDevice.rssi)
    }
}
