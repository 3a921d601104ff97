/*
 * Receives lists of database sync record entities and forwards them to a wrapped collector of
 * domain records, converting each element through the repository.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

import kotlinx.coroutines.flow.FlowCollector

class DeviceRecordsMappingCollector(
    private val collector: FlowCollector<List<DeviceFileSyncRecord>>,
    private val repository: DeviceFileSyncRepository
) : FlowCollector<List<DeviceFileSyncRecordEntity>> {
    /**
     * List order and size are kept, and an empty list still emits as an empty list.
     */
    override suspend fun emit(value: List<DeviceFileSyncRecordEntity>) {
        collector.emit(value.map(repository::toDomain))
    }
}
