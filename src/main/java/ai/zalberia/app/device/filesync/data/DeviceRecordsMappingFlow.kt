/*
 * Presents a flow of entity lists as a flow of domain record lists: each collect call collects the
 * upstream anew and routes every emitted list through DeviceRecordsMappingCollector, which
 * converts it.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceRecordsMappingFlow(
    private val upstream: Flow<List<DeviceFileSyncRecordEntity>>,
    private val repository: DeviceFileSyncRepository
) : Flow<List<DeviceFileSyncRecord>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceFileSyncRecord>>) {
        upstream.collect(DeviceRecordsMappingCollector(collector, repository))
    }
}
