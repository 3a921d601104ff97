/*
 * Tracks per-device file sync state for a Bluetooth device and drives cleanup from it. Each remote
 * file listing is graded by how far it can be trusted, and a bounded history of those listings is
 * kept per device. Known records that are missing from listings are counted over consecutive
 * calls, and only after a threshold does the repository hear that a remote file is gone. Delete
 * errors from the Bluetooth file service are mapped to a failure kind plus a pending-list-cleanup
 * flag. Finished upload tasks are removed after a retention delay by jobs on the supplied scope,
 * and nearby sightings are kept as per-device timestamps in state flows.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFileListResult
import ai.zalberia.app.device.filesync.data.DeviceAudioProcessingTaskRepository
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val taskRepository: DeviceAudioProcessingTaskRepository,
    private val scope: CoroutineScope,
    private val uploadCompletedRetentionMillis: Long,
    private val remoteListSnapshotHistoryLimit: Int,
    private val remoteMissingConfirmationThreshold: Int,
) {
    /**
     * Holds the last time each device was marked seen, in epoch milliseconds. The whole map is
     * replaced on each update rather than changed in place.
     */
    private val nearbySeenAtByDeviceId = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Always set to the same timestamp as the latest nearby mark, so it changes whenever any
     * device is marked seen.
     */
    private val presenceClock = MutableStateFlow(0L)
    /**
     * Keeps at most one pending cleanup job per source record id. A job's own finally block drops
     * its entry when it ends or is cancelled.
     */
    private val transientUploadCleanupJobs = mutableMapOf<String, Job>()
    /**
     * Stores the newest snapshots per device, oldest first, capped at
     * remoteListSnapshotHistoryLimit.
     */
    private val recentRemoteListSnapshotsByDeviceId = mutableMapOf<String, List<RemoteFileListSnapshot>>()
    /**
     * Maps device id to remote file name to the number of consecutive misses. A name leaves the
     * map once it is seen again or reconciled.
     */
    private val consecutiveAuthoritativeMissingCountsByDeviceId = mutableMapOf<String, MutableMap<String, Int>>()

    private enum class RemoteFileListTrust {
        AUTHORITATIVE,
        SUSPECT_PARTIAL,
        WEAK_EMPTY,
        UNKNOWN,
    }

    /**
     * Branch order matters: the message-based DeviceError checks must run before the generic
     * DeviceError case. The message is trimmed and lowercased with Locale.US so matching does not
     * follow the device locale. A blank message becomes null, then an empty string that matches no
     * substring. Only the UNKNOWN outcome carries the message onward.
     */
    private fun resolveDeleteFailure(error: Throwable): DeleteFailureResolution {
        val normalizedMessage = error.message?.trim()?.takeIf(String::isNotEmpty)
        val message = normalizedMessage.orEmpty().lowercase(Locale.US)
        return when {
            error is BluetoothFileServiceException.RemoteFileLocked -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                message = null,
                leavePendingListCleanup = true,
            )

            // A device error saying the file is being written is mapped to the same result as an
            // explicit lock.
            error is BluetoothFileServiceException.DeviceError && message.contains("being written") -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                message = null,
                leavePendingListCleanup = true,
            )

            error is BluetoothFileServiceException.DeviceError && message.contains("not found") -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                message = null,
                leavePendingListCleanup = true,
            )

            // A busy device and the connection-level failures below are the only outcomes with
            // leavePendingListCleanup false.
            error is BluetoothFileServiceException.DeviceError && message.contains("busy") -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.TRANSPORT,
                message = null,
                leavePendingListCleanup = false,
            )

            error is BluetoothFileServiceException.DeviceError -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.TRANSPORT,
                message = null,
                leavePendingListCleanup = true,
            )

            // These are connection, setup and concurrency failures rather than answers about the
            // file itself.
            error is BluetoothFileServiceException.Timeout ||
                error is BluetoothFileServiceException.Disconnected ||
                error is BluetoothFileServiceException.ConnectionFailed ||
                error is BluetoothFileServiceException.NotifySetupFailed ||
                error is BluetoothFileServiceException.ServiceNotFound ||
                error is BluetoothFileServiceException.CharacteristicNotFound ||
                error is BluetoothFileServiceException.BluetoothUnavailable ||
                error is BluetoothFileServiceException.AlreadyRunning -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.TRANSPORT,
                message = null,
                leavePendingListCleanup = false,
            )

            else -> DeleteFailureResolution(
                kind = DeviceFileSyncFailureKind.UNKNOWN,
                message = normalizedMessage,
                leavePendingListCleanup = true,
            )
        }
    }

    private fun scheduleUploadTaskCleanup(sourceRecordId: String) {
        // Cancelling first means rescheduling the same id restarts the retention delay instead of
        // running two removals.
        cancelUploadTaskCleanup(sourceRecordId)
        transientUploadCleanupJobs[sourceRecordId] = scope.launch {
            try {
                // If the job is cancelled during the delay, the task is never removed, but the
                // finally block still drops the map entry.
                delay(uploadCompletedRetentionMillis)
                taskRepository.remove(sourceRecordId)
            } finally {
                transientUploadCleanupJobs.remove(sourceRecordId)
            }
        }
    }

    private fun cancelUploadTaskCleanup(sourceRecordId: String) {
        transientUploadCleanupJobs.remove(sourceRecordId)?.cancel()
    }

    private fun cancelAllUploadTaskCleanupJobs() {
        // Cancels every job and then clears the map, so no cancelled job stays referenced.
        transientUploadCleanupJobs.values.forEach(Job::cancel)
        transientUploadCleanupJobs.clear()
    }

    private fun recordRemoteListSnapshot(
        deviceId: String,
        result: BluetoothRemoteFileListResult,
        audioFileNames: Set<String>,
    ): RemoteFileListTrust {
        // Classification uses the history before this snapshot is appended, so a listing is never
        // compared with itself. For example, with a limit of 3 and A, B, C stored, adding D keeps
        // B, C, D.
        val history = recentRemoteListSnapshotsByDeviceId[deviceId].orEmpty()
        val trust = classifyRemoteListTrust(
            result = result,
            audioFileNames = audioFileNames,
            previousSnapshots = history,
        )
        recentRemoteListSnapshotsByDeviceId[deviceId] = (history + RemoteFileListSnapshot(
            audioFileNames = audioFileNames,
            payloadBytes = result.payloadBytes,
            parsedAudioFileCount = result.files.size,
            meta = result.meta,
            readAttempts = result.readAttempts,
            capturedAtEpochMillis = result.timestampEpochMillis,
            trust = trust,
        )).takeLast(remoteListSnapshotHistoryLimit)
        return trust
    }

    // Without meta, a non-empty list is only trusted when it repeats the last authoritative one;
    // an empty list after a non-empty authoritative one is treated as a weak result.
    private fun classifyRemoteListTrust(
        result: BluetoothRemoteFileListResult,
        audioFileNames: Set<String>,
        previousSnapshots: List<RemoteFileListSnapshot>,
    ): RemoteFileListTrust {
        val meta = result.meta
        if (meta != null) {
            // With meta present, the result follows from meta alone. For example, meta.total 5
            // with 4 parsed files, or hasMore true, gives SUSPECT_PARTIAL. Total 4 with 4 files
            // and hasMore false or null gives AUTHORITATIVE.
            if (meta.hasMore == true || meta.total != result.files.size) {
                return RemoteFileListTrust.SUSPECT_PARTIAL
            }
            return RemoteFileListTrust.AUTHORITATIVE
        }
        // A zero payload or an empty parsed list skips this block and falls to the empty-list rule
        // below.
        if (result.payloadBytes != 0 && result.files.isNotEmpty()) {
            val lastSnapshot = previousSnapshots.lastOrNull()
            if (lastSnapshot != null &&
                lastSnapshot.trust == RemoteFileListTrust.AUTHORITATIVE &&
                lastSnapshot.audioFileNames == audioFileNames
            ) {
                return RemoteFileListTrust.AUTHORITATIVE
            }
            return RemoteFileListTrust.UNKNOWN
        }
        // Any authoritative non-empty snapshot still in the kept history counts, not only the last
        // one.
        return if (previousSnapshots.any {
                it.trust == RemoteFileListTrust.AUTHORITATIVE && it.audioFileNames.isNotEmpty()
            }
        ) {
            RemoteFileListTrust.WEAK_EMPTY
        } else {
            RemoteFileListTrust.UNKNOWN
        }
    }

    private suspend fun reconcileRecordsMissingFromRemoteList(
        deviceId: String,
        remoteFileNames: Set<String>,
        existingRecords: List<DeviceFileSyncRecord>,
        seenAtEpochMs: Long,
        trace: BluetoothDeviceTraceContext,
    ) {
        val deviceRecords = existingRecords
        // A device with no counts yet starts from a fresh map, which is stored back at the end.
        val missCountsByFile = consecutiveAuthoritativeMissingCountsByDeviceId[deviceId] ?: mutableMapOf()
        // Files present in this list end their miss streak before the counting pass runs.
        deviceRecords.asSequence()
            .filter { record -> remoteFileNames.contains(record.remoteFileName) }
            .forEach { record -> missCountsByFile.remove(record.remoteFileName) }

        deviceRecords.forEach { record ->
            if (!shouldTrackMissingRemoteRecord(record, remoteFileNames)) {
                missCountsByFile.remove(record.remoteFileName)
                return@forEach
            }
            // For example, with a threshold of 3, a file absent from three calls in a row is
            // logged at counts 1 and 2. On the third call it is reconciled and its count removed.
            // A call whose list contains the file resets it to zero.
            val missCount = (missCountsByFile[record.remoteFileName] ?: 0) + 1
            missCountsByFile[record.remoteFileName] = missCount
            if (!shouldReconcileMissingRemoteRecord(missCount)) {
                BluetoothDeviceLogger.command(
                    "authoritative miss observed device=$deviceId file=${record.remoteFileName} missCount=$missCount/$remoteMissingConfirmationThreshold checkpoint=${record.hasReachedLocalCheckpoint}",
                    trace,
                )
                return@forEach
            }
            BluetoothDeviceLogger.command(
                "authoritative remote disappearance confirmed device=$deviceId file=${record.remoteFileName} missCount=$missCount status=${record.status.name} disposition=${record.disposition.name} checkpoint=${record.hasReachedLocalCheckpoint}",
                trace,
            )
            reconcileConfirmedMissingRemoteRecord(
                record = record,
                seenAtEpochMs = seenAtEpochMs,
                trace = trace,
            )
            missCountsByFile.remove(record.remoteFileName)
        }
        // Counts for names that no longer belong to any passed record are dropped, so the map does
        // not grow with deleted records.
        val existingRemoteFileNames = deviceRecords.mapTo(mutableSetOf()) { it.remoteFileName }
        consecutiveAuthoritativeMissingCountsByDeviceId[deviceId] =
            missCountsByFile.filterKeys { it in existingRemoteFileNames }.toMutableMap()
    }

    /**
     * Only ACTIVE and DELETE_REQUESTED records that are absent from the list, and whose remote
     * cleanup has not already succeeded, accumulate misses.
     */
    private fun shouldTrackMissingRemoteRecord(
        record: DeviceFileSyncRecord,
        remoteFileNames: Set<String>,
    ): Boolean {
        if (record.disposition == DeviceFileSyncDisposition.HIDDEN) return false
        if (record.hasRemoteSourceCleanupSucceeded) return false
        if (remoteFileNames.contains(record.remoteFileName)) return false
        return when (record.disposition) {
            DeviceFileSyncDisposition.ACTIVE,
            DeviceFileSyncDisposition.DELETE_REQUESTED,
            -> true
            DeviceFileSyncDisposition.IGNORED,
            DeviceFileSyncDisposition.HIDDEN,
            -> false
        }
    }

    /**
     * A threshold of 1 or less reconciles on the first miss.
     */
    private fun shouldReconcileMissingRemoteRecord(confirmedMissCount: Int): Boolean =
        confirmedMissCount >= remoteMissingConfirmationThreshold

    private fun clearMissingRemoteCounts(
        deviceId: String,
        observedRemoteFileNames: Set<String>,
    ) {
        // Only removes counts for the given names. Other files keep their streaks, and an empty
        // set or a device with no map changes nothing.
        if (observedRemoteFileNames.isEmpty()) return
        val missCountsByFile = consecutiveAuthoritativeMissingCountsByDeviceId[deviceId] ?: return
        observedRemoteFileNames.forEach(missCountsByFile::remove)
        consecutiveAuthoritativeMissingCountsByDeviceId[deviceId] = missCountsByFile
    }

    private suspend fun reconcileConfirmedMissingRemoteRecord(
        record: DeviceFileSyncRecord,
        seenAtEpochMs: Long,
        trace: BluetoothDeviceTraceContext,
    ) {
        when {
            // A record that was asked to be deleted, or that reached the local checkpoint, is
            // recorded as cleaned up once it is gone. Any other record vanished before import and
            // is hidden with a message instead.
            record.disposition == DeviceFileSyncDisposition.DELETE_REQUESTED || record.hasReachedLocalCheckpoint -> {
                repository.markRemoteSourceCleanupSucceeded(
                    id = record.id,
                    seenAtEpochMs = seenAtEpochMs,
                )
            }

            else -> {
                BluetoothDeviceLogger.command(
                    "hiding undiscovered remote file after confirmed disappearance device=${record.deviceId} file=${record.remoteFileName}",
                    trace,
                )
                repository.markMissingRemoteRecordHidden(
                    id = record.id,
                    message = "Remote file disappeared before local import",
                    seenAtEpochMs = seenAtEpochMs,
                )
            }
        }
    }

    private fun markNearbySeen(deviceId: String) {
        markNearbySeen(listOf(deviceId))
    }

    private fun markNearbySeen(deviceIds: List<String>) {
        if (deviceIds.isEmpty()) return
        // All ids get one shared timestamp, and presenceClock gets the same value.
        val nowEpochMs = System.currentTimeMillis()
        // A new map is built and assigned. Existing ids are overwritten with the new time and
        // other devices keep their earlier times.
        nearbySeenAtByDeviceId.value = nearbySeenAtByDeviceId.value.toMutableMap().apply {
            deviceIds.forEach { deviceId -> put(deviceId, nowEpochMs) }
        }
        presenceClock.value = nowEpochMs
    }
}
