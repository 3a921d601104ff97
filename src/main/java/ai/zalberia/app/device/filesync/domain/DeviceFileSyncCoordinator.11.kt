/*
 * Runs two sync passes for one device against the file names it currently reports: one deletes
 * records flagged for deletion, the other transfers queued files. Both passes build a name set
 * from the remote listing, pick matching records from the repository, handle them one at a time
 * and stop at the first failure. Each returns a FileSessionPassResult whose first flag says
 * whether any candidate existed and whose second says whether the transport stayed usable.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import kotlin.comparisons.compareBy

/**
 * maxTransfersPerDevicePerCycle caps the transfers one pass attempts; a value of zero yields no
 * candidates.
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val maxTransfersPerDevicePerCycle: Int
) {

    private suspend fun cleanupDeleteRequestedFiles(
        device: DeviceInfo,
        remoteFiles: List<BluetoothRemoteFile>,
        trace: BluetoothDeviceTraceContext
    ): FileSessionPassResult {
        val remoteNames = remoteFiles.map { it.name }.toSet()
        val candidates = repository.listDeletionCandidates(device.id, remoteNames)
        BluetoothDeviceLogger.command(
            "delete candidates count=${candidates.size} remoteCount=${remoteFiles.size}",
            trace
        )
        for (record in candidates) {
            // A failed delete ends the pass and reports the transport as unavailable.
            if (!deleteRecord(record, trace)) {
                return FileSessionPassResult(candidates.isNotEmpty(), false)
            }
        }
        return FileSessionPassResult(candidates.isNotEmpty(), true)
    }

    private suspend fun transferQueuedRemoteFiles(
        userId: String,
        device: DeviceInfo,
        remoteFiles: List<BluetoothRemoteFile>,
        trace: BluetoothDeviceTraceContext
    ): FileSessionPassResult {
        val remoteNames = remoteFiles.map { it.name }.toSet()
        // Only active, user-visible records not yet linked to content whose file is still on the
        // device and whose status allows a retry are eligible.
        val candidates = repository.listDeviceRecords(device.id)
            .asSequence()
            .filter { it.isVisibleToUser }
            .filter { it.disposition == DeviceFileSyncDisposition.ACTIVE }
            .filter { it.contentId == null }
            .filter { it.remoteFileName in remoteNames }
            .filter {
                it.status in setOf(
                    DeviceFileSyncStatus.PENDING_DISCOVERY,
                    DeviceFileSyncStatus.QUEUED,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    DeviceFileSyncStatus.FAILED
                )
            }
            .sortedWith(compareBy({ transferPriority(it.status) }, { it.createdAtEpochMs }))
            .take(maxTransfersPerDevicePerCycle)
            .toList()
        BluetoothDeviceLogger.command(
            "transfer candidates count=${candidates.size} remoteCount=${remoteFiles.size}",
            trace
        )
        for (record in candidates) {
            val transferred = transferRecord(userId, device, record, trace)
            // Linked content statuses are refreshed after every attempt, successful or not.
            repository.refreshLinkedContentStatuses(userId)
            // Candidates after a failed transfer stay untouched until a later cycle.
            if (!transferred) {
                return FileSessionPassResult(candidates.isNotEmpty(), false)
            }
        }
        return FileSessionPassResult(candidates.isNotEmpty(), true)
    }

}
