/*
 * Comparator that defers to a delegate and only on a tie orders matches by name.
 */
package ai.zalberia.app.device.filesync.domain

internal class DisplayNameThenByComparator(
    private val delegate: Comparator<DeviceFileSyncCoordinator.OwnedBluetoothMatch>,
) : Comparator<DeviceFileSyncCoordinator.OwnedBluetoothMatch> {
    override fun compare(
        left: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
        right: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
    ): Int {
        val primary = delegate.compare(left, right)
        if (primary != 0) return primary
        // Uses the owned display name, falling back to the Bluetooth name when it is null, and
        // compares in natural String order.
        return compareValues(
            left.ownedDevice.displayName ?: left.bluetoothDevice.name,
            right.ownedDevice.displayName ?: right.bluetoothDevice.name,
        )
    }
}
