/*
 * Orders sync records by updatedAtEpochMs, oldest first, so 100 comes before 200, and equal times
 * compare as 0.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

class UpdatedAtAscendingComparator : Comparator<DeviceFileSyncRecord> {
    override fun compare(a: DeviceFileSyncRecord, b: DeviceFileSyncRecord): Int =
        compareValues(a.updatedAtEpochMs, b.updatedAtEpochMs)
}
