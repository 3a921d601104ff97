/*
 * Orders sync records by updatedAtEpochMs, newest first, by swapping the arguments, so 200 comes
 * before 100.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

class UpdatedAtDescendingComparator : Comparator<DeviceFileSyncRecord> {
    override fun compare(a: DeviceFileSyncRecord, b: DeviceFileSyncRecord): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
