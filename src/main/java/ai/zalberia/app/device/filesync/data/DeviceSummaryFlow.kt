package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of file records to the summary of a single device.
class DeviceSummaryFlow(
    private val flow: Flow<List<FileSyncFileRecordDto>>,
    private val repository: DeviceFileSyncRepository,
    private val deviceId: String,
    private val deviceName: String
) : Flow<DeviceFileSyncDeviceSummary> {
    /**
     * Cold flow: each collector starts its own collection of the upstream flow, and summaries are
     * emitted in the same order as the record lists arrive.
     */
    override suspend fun collect(collector: FlowCollector<DeviceFileSyncDeviceSummary>) {
        // An empty record list still yields one summary, built by the repository from no records.
        flow.collect { dtos ->
            collector.emit(repository.buildDeviceSummary(deviceId, deviceName, dtos))
        }
    }
}
