/*
 * Handles the failure and cleanup side of downloading files from a device over Bluetooth,
 * recording outcomes through the repository and the recovery store. persistTransferRecoveryState
 * takes the service's failed-download seed for a record and either stores it or clears any stored
 * one, as shouldPersistTransferRecoverySeed decides. deleteRecord calls notifyDownloadCompleted on
 * the device, which the logs treat as a delete. It wraps that call in repository cleanup marks, so
 * a call that is not cancelled leaves the record marked succeeded or deferred.
 * resolveTransferFailure maps each transfer exception to a failure kind, status, optional message
 * and retry flag. progressPercentBucket turns fractional progress into a whole percent.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.data.DeviceFileDownloadRecoveryStore
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Keeps no mutable state of its own; every stored effect goes through repository and
 * downloadRecoveryStore, keyed by record id and, for seeds, also by user and device.
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val bluetoothFileService: BluetoothFileService,
    private val downloadRecoveryStore: DeviceFileDownloadRecoveryStore,
) {
    private suspend fun persistTransferRecoveryState(
        userId: String,
        deviceId: String,
        record: DeviceFileSyncRecord,
        error: Throwable,
        traceContext: BluetoothDeviceTraceContext,
    ) {
        // The seed is fetched once before branching, so the clear path and the persist path both
        // act on the same value.
        val recoverySeed = bluetoothFileService.takeFailedDownloadRecoverySeed(record.remoteFileName)
        // With no seed, or with an error not worth resuming from, the stored seed for this record
        // is cleared, so an older seed is not left behind for the same record.
        if (recoverySeed == null || !shouldPersistTransferRecoverySeed(error)) {
            downloadRecoveryStore.clearSeed(
                userId = userId,
                macAddress = deviceId,
                recordId = record.id,
            )
            // A clear is logged only when a seed existed, so the log does not report clears for
            // downloads that left nothing to resume.
            if (recoverySeed != null) {
                BluetoothDeviceLogger.command(
                    "transfer recovery seed cleared file=${record.remoteFileName} recordId=${record.id} reason=${error.message ?: error.javaClass.simpleName}",
                    traceContext,
                )
            }
            return
        }

        // The device id is used as the MAC address key, matching the key used by clearSeed above,
        // so a later clear removes this entry.
        downloadRecoveryStore.persistSeed(
            userId = userId,
            macAddress = deviceId,
            recordId = record.id,
            seed = recoverySeed,
        )
        BluetoothDeviceLogger.command(
            "transfer recovery seed persisted file=${record.remoteFileName} recordId=${record.id} bytes=${recoverySeed.data.size}",
            traceContext,
        )
    }

    /**
     * Connection, timeout and V2 framing errors keep the seed. A DeviceError keeps it unless its
     * message says the file is being written, missing or changed. Every other error drops it,
     * including RemoteFileLocked, RemoteFileNotFound, RemoteFileChangedDuringSend, V2NotSupported
     * and V2ProtocolError.
     */
    private fun shouldPersistTransferRecoverySeed(error: Throwable): Boolean {
        return when (error) {
            is BluetoothFileServiceException.Timeout,
            is BluetoothFileServiceException.Disconnected,
            is BluetoothFileServiceException.ConnectionFailed,
            is BluetoothFileServiceException.NotifySetupFailed,
            is BluetoothFileServiceException.ServiceNotFound,
            is BluetoothFileServiceException.CharacteristicNotFound,
            is BluetoothFileServiceException.BluetoothUnavailable,
            is BluetoothFileServiceException.V2CapabilityTimeout,
            is BluetoothFileServiceException.V2MetaTimeout,
            is BluetoothFileServiceException.V2SessionMismatch,
            is BluetoothFileServiceException.V2SequenceMismatch,
            is BluetoothFileServiceException.V2OffsetMismatch,
            is BluetoothFileServiceException.V2ChunkCrcMismatch,
            is BluetoothFileServiceException.V2InvalidChunkLength,
            is BluetoothFileServiceException.V2EndNotReceived -> true
            is BluetoothFileServiceException.DeviceError -> {
                // Lowercasing with Locale.US makes the phrase match case-insensitive and
                // independent of the device locale. A null message becomes empty and matches no
                // phrase, so the seed is kept; "File Not Found" matches "not found", so it is
                // dropped.
                val message = error.message?.lowercase(Locale.US).orEmpty()
                !message.contains("being written") &&
                    !message.contains("not found") &&
                    !message.contains("changed during send")
            }
            else -> false
        }
    }

    /**
     * Input is clamped to 0..1 first. Examples: 1.2 becomes 1.0 and gives 100; 0.999 gives 99.9,
     * truncated to 99; -0.3 gives 0.
     */
    private fun progressPercentBucket(progress: Double): Int {
        val safeProgress = progress.coerceIn(0.0, 1.0)
        // Only a finished transfer reports 100.
        return when {
            safeProgress >= 1.0 -> 100
            else -> (safeProgress * 100).toInt().coerceIn(0, 99)
        }
    }

    private suspend fun deleteRecord(
        record: DeviceFileSyncRecord,
        traceContext: BluetoothDeviceTraceContext,
    ): Boolean {
        // The start mark is written before the device is contacted, so the record shows a cleanup
        // attempt even if the call below throws.
        repository.markRemoteSourceCleanupStarted(record.id)
        BluetoothDeviceLogger.command(
            "delete start file=${record.remoteFileName} recordId=${record.id}",
            traceContext,
        )
        return try {
            bluetoothFileService.notifyDownloadCompleted(
                fileName = record.remoteFileName,
                traceContext = traceContext,
            )
            repository.markRemoteSourceCleanupSucceeded(record.id)
            BluetoothDeviceLogger.command(
                "delete success file=${record.remoteFileName} recordId=${record.id}",
                traceContext,
            )
            true
        } catch (error: BluetoothFileServiceException.RemoteFileNotFound) {
            // A missing remote file is the state cleanup aims for, so it is marked succeeded and
            // returns true. This clause must stay above the Throwable catch or it would never be
            // reached.
            repository.markRemoteSourceCleanupSucceeded(record.id)
            BluetoothDeviceLogger.command(
                "delete treated as success because file is already gone file=${record.remoteFileName} recordId=${record.id}",
                traceContext,
            )
            true
        } catch (error: Throwable) {
            // Cancellation is rethrown before any repository write, so a cancelled delete stays
            // marked only as started, never deferred.
            if (error is CancellationException) {
                throw error
            }
            val resolution = resolveDeleteFailure(error)
            BluetoothDeviceLogger.command(
                "delete failed file=${record.remoteFileName} kind=${resolution.failureKind.name} continue=${resolution.shouldContinue} error=${error.message ?: error.javaClass.simpleName}",
                traceContext,
            )
            // The deferred mark stores the resolved message rather than the raw exception text.
            repository.markRemoteSourceCleanupDeferred(
                recordId = record.id,
                message = resolution.failureMessage,
            )
            // This is the flag from resolveDeleteFailure, which tells the caller whether to go on
            // after this failure.
            resolution.shouldContinue
        }
    }

    /**
     * A blank or whitespace-only message becomes null, so no empty failureMessage is stored. Only
     * FAILED results carry a message; every WAITING_DEVICE result carries null.
     */
    private fun resolveTransferFailure(error: Throwable): TransferFailureResolution {
        val message = error.message?.trim()?.ifEmpty { null }
        val normalized = message?.lowercase(Locale.US).orEmpty()
        return when (error) {
            is BluetoothFileServiceException.RemoteFileLocked -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldScheduleRetry = true,
            )
            is BluetoothFileServiceException.RemoteFileChangedDuringSend -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_CHANGED,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldScheduleRetry = true,
            )
            is BluetoothFileServiceException.RemoteFileNotFound -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldScheduleRetry = true,
            )
            is BluetoothFileServiceException.DeviceError -> when {
                // Phrases are checked in order and the first match wins, so a message containing
                // both "being written" and "not found" is classed as REMOTE_FILE_LOCKED.
                normalized.contains("being written") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldScheduleRetry = true,
                )
                normalized.contains("not found") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldScheduleRetry = true,
                )
                // "transfer busy" is the only DeviceError case that schedules no retry; it shares
                // that with the plain transport and V2 errors below.
                normalized.contains("transfer busy") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldScheduleRetry = false,
                )
                else -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldScheduleRetry = true,
                )
            }
            is BluetoothFileServiceException.V2NotSupported,
            is BluetoothFileServiceException.V2CapabilityTimeout,
            is BluetoothFileServiceException.V2MetaTimeout,
            is BluetoothFileServiceException.V2SessionMismatch,
            is BluetoothFileServiceException.V2SequenceMismatch,
            is BluetoothFileServiceException.V2OffsetMismatch,
            is BluetoothFileServiceException.V2ChunkCrcMismatch,
            is BluetoothFileServiceException.V2InvalidChunkLength,
            is BluetoothFileServiceException.V2EndNotReceived,
            is BluetoothFileServiceException.V2ProtocolError -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldScheduleRetry = false,
            )
            is BluetoothFileServiceException.InvalidPayload -> when {
                // For example, a message containing "empty file" gives REMOTE_FILE_EMPTY and
                // FAILED, with a fixed message in place of the device text. It still schedules a
                // retry.
                normalized.contains("empty file") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_EMPTY,
                    status = DeviceFileSyncStatus.FAILED,
                    failureMessage = "Audio file is empty",
                    shouldScheduleRetry = true,
                )
                // Checksum and size discrepancies are treated like RemoteFileChangedDuringSend:
                // REMOTE_FILE_CHANGED with WAITING_DEVICE. Any other InvalidPayload falls through
                // to INVALID_AUDIO with the trimmed message.
                normalized.contains("checksum") ||
                    normalized.contains("size mismatch") ||
                    normalized.contains("exceeds expected size") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_CHANGED,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldScheduleRetry = true,
                )
                else -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.INVALID_AUDIO,
                    status = DeviceFileSyncStatus.FAILED,
                    failureMessage = message,
                    shouldScheduleRetry = true,
                )
            }
            is BluetoothFileServiceException.Timeout,
            is BluetoothFileServiceException.Disconnected,
            is BluetoothFileServiceException.ConnectionFailed,
            is BluetoothFileServiceException.NotifySetupFailed,
            is BluetoothFileServiceException.ServiceNotFound,
            is BluetoothFileServiceException.CharacteristicNotFound,
            is BluetoothFileServiceException.BluetoothUnavailable -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldScheduleRetry = false,
            )
            else -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.UNKNOWN,
                status = DeviceFileSyncStatus.FAILED,
                failureMessage = message,
                shouldScheduleRetry = true,
            )
        }
    }
}
