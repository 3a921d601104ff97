/*
 * Extends a given snapshot comparator with a tiebreak on lastUpdatedAtEpochMs.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot

class ThenByDescendingLastUpdatedComparator(
    private val thenByDescending: Comparator<DeviceFileSyncProgressSnapshot>
) : Comparator<DeviceFileSyncProgressSnapshot> {
    override fun compare(a: DeviceFileSyncProgressSnapshot, b: DeviceFileSyncProgressSnapshot): Int {
        val primary = thenByDescending.compare(a, b)
        // Only a zero result falls through; for example, a at 500 ms and b at 900 ms give a
        // positive result, so b sorts first.
        if (primary != 0) return primary
        // Ties are broken by newest update first
        return compareValues(b.lastUpdatedAtEpochMs, a.lastUpdatedAtEpochMs)
    }
}
