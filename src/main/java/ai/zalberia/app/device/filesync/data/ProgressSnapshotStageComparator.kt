/*
 * Orders progress snapshots by their stage's sortPriority, lowest first, and equal priorities
 * compare as 0.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot

class ProgressSnapshotStageComparator : Comparator<DeviceFileSyncProgressSnapshot> {
    override fun compare(a: DeviceFileSyncProgressSnapshot, b: DeviceFileSyncProgressSnapshot): Int =
        compareValues(a.stage.sortPriority, b.stage.sortPriority)
}
