/*
 * Puts devices with more pending records first; the arguments are swapped to give descending
 * order, and ids missing from the map count as zero.
 */
package ai.zalberia.app.device.filesync.domain

internal class PendingCountDescendingComparator(
    private val pendingCounts: Map<String, Int>,
) : Comparator<DeviceFileSyncCoordinator.OwnedBluetoothMatch> {
    override fun compare(
        left: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
        right: DeviceFileSyncCoordinator.OwnedBluetoothMatch,
    ): Int =
        compareValues(
            pendingCounts[right.ownedDevice.id] ?: 0,
            pendingCounts[left.ownedDevice.id] ?: 0,
        )
}
