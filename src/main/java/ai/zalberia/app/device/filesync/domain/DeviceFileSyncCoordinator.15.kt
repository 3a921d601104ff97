/*
 * Declares a coordinator whose shown members are all private helper types: a status ranking for
 * transfer order, plus small result records for session passes, discovery scans, remote file-list
 * snapshots, and transfer and delete failures.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.ble.BluetoothFileListMeta
import ai.zalberia.app.device.filesync.ble.BluetoothFileVisibleDevice

internal class DeviceFileSyncCoordinator {
    // Ranks a status for transfer ordering; lower values come first.
    private fun DeviceFileSyncStatus.transferPriority(): Int {
        // Example: FAILED, WAITING_DEVICE and QUEUED rank 0, 3 and 1, so an ascending sort yields
        // FAILED, QUEUED, WAITING_DEVICE; every other status ties at 4.
        return when (this) {
            DeviceFileSyncStatus.FAILED -> 0
            DeviceFileSyncStatus.QUEUED -> 1
            DeviceFileSyncStatus.PENDING_DISCOVERY -> 2
            DeviceFileSyncStatus.WAITING_DEVICE -> 3
            else -> 4
        }
    }

    private data class FileSessionPassResult(
        val didPerformWork: Boolean,
        val shouldContinue: Boolean,
    )

    private data class DiscoveryCycleResult(
        val matches: List<OwnedBluetoothMatch>,
        val scanCompleted: Boolean,
    )

    internal data class OwnedBluetoothMatch(
        val ownedDevice: DeviceInfo,
        val bluetoothDevice: BluetoothFileVisibleDevice,
    )

    private enum class RemoteFileListTrust {
        AUTHORITATIVE,
        SUSPECT_PARTIAL,
        WEAK_EMPTY,
        UNKNOWN,
    }

    /**
     * Keeps the parsed audio names together with what backs them (payload size, parsed count,
     * optional meta, read attempts, time) and the trust level given to the list.
     */
    private data class RemoteFileListSnapshot(
        val audioFileNames: Set<String>,
        val payloadBytes: Int,
        val parsedCount: Int,
        val meta: BluetoothFileListMeta?,
        val readAttempts: Int,
        val timestampEpochMillis: Long,
        val trust: RemoteFileListTrust,
    )

    private data class TransferFailureResolution(
        val failureKind: DeviceFileSyncFailureKind,
        val failureMessage: String?,
        val status: DeviceFileSyncStatus,
        val shouldContinue: Boolean,
    )

    /**
     * Unlike the transfer resolution, it carries no status.
     */
    private data class DeleteFailureResolution(
        val failureKind: DeviceFileSyncFailureKind,
        val failureMessage: String?,
        val shouldContinue: Boolean,
    )

}
