/*
 * Turns a flow of domain record lists into a flow of progress snapshot lists: each collect call
 * collects the upstream anew, and every list passes through ActiveSnapshotsMappingCollector before
 * reaching the caller.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveSnapshotsMappingFlow(
    private val upstream: Flow<List<DeviceFileSyncRecord>>,
    private val repository: DeviceFileSyncRepository
) : Flow<List<DeviceFileSyncProgressSnapshot>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceFileSyncProgressSnapshot>>) {
        upstream.collect(ActiveSnapshotsMappingCollector(collector, repository))
    }
}
