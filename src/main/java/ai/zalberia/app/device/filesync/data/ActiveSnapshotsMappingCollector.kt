/*
 * Receives lists of domain sync records and passes the whole list to the repository, forwarding
 * the resulting progress snapshots to a wrapped collector.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

import kotlinx.coroutines.flow.FlowCollector

class ActiveSnapshotsMappingCollector(
    private val collector: FlowCollector<List<DeviceFileSyncProgressSnapshot>>,
    private val repository: DeviceFileSyncRepository
) : FlowCollector<List<DeviceFileSyncRecord>> {
    /**
     * Exactly one snapshot list is emitted per incoming record list.
     */
    override suspend fun emit(value: List<DeviceFileSyncRecord>) {
        collector.emit(repository.buildProgressSnapshots(value))
    }
}
