/*
 * Moves one device file record through a Bluetooth download, a local audio import and a completion
 * notice back to the device, recording each stage in the repository. transferRecord marks the
 * record started and loads any resume seed from the recovery store. It then downloads while saving
 * percent progress, clears the seed, imports the bytes and attaches the imported content. A failed
 * completion notice only defers remote cleanup and does not fail the transfer. Any other failure
 * saves recovery state and is mapped to a resolution. Cancellation is always rethrown, never
 * recorded as a failure.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.data.DeviceFileDownloadRecoveryStore
import ai.zalberia.app.device.filesync.data.DeviceFileImportService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import java.util.concurrent.CancellationException

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val bluetoothFileService: BluetoothFileService,
    private val deviceFileImportService: DeviceFileImportService,
    private val downloadRecoveryStore: DeviceFileDownloadRecoveryStore
) {

    /**
     * Returns true after a full transfer; on failure it returns the resolution's shouldContinue
     * flag, so the caller can decide whether to go on with further records.
     */
    private suspend fun transferRecord(
        userId: String,
        device: DeviceInfo,
        record: DeviceFileSyncRecord,
        trace: BluetoothDeviceTraceContext
    ): Boolean {
        repository.markTransferStarted(record.id)
        BluetoothDeviceLogger.command(
            "transfer start file=${record.remoteFileName} recordId=${record.id}",
            trace
        )
        val resumeSeed = downloadRecoveryStore.loadSeed(
            userId = userId,
            deviceId = device.id,
            sourceRecordId = record.id,
            remoteFileName = record.remoteFileName
        )
        if (resumeSeed != null) {
            BluetoothDeviceLogger.command(
                "transfer resume seed loaded file=${record.remoteFileName} recordId=${record.id} bytes=${resumeSeed.data.size}",
                trace
            )
        }
        // Starting at 0 means a fresh transfer's first update backfills from percent 1, so every
        // step gets a row.
        var lastPersistedPercent = 0
        // With a resume seed, the first progress update writes only the current percent instead of
        // backfilling from 1.
        var skipSequentialBackfill = resumeSeed != null

        runCatching {
            val fileBytes = bluetoothFileService.downloadFile(
                sourceFileName = record.remoteFileName,
                trace = trace,
                resumeFrom = resumeSeed,
                onProgress = { progress ->
                    val clampedProgress = progress.coerceIn(0.0, 1.0)
                    val targetPercent = progressPercentBucket(clampedProgress)
                    if (targetPercent <= lastPersistedPercent) {
                        // Updates whose bucket is at or below the last saved one are dropped, so
                        // repeated or lower values never write progress twice or move it
                        // backwards.
                        return@downloadFile
                    }
                    // Persist every percent step since the last persisted one; a resumed
                    // transfer jumps straight to the current percent on its first update.
                    val startPercent = if (skipSequentialBackfill) {
                        targetPercent
                    } else {
                        lastPersistedPercent + 1
                    }
                    skipSequentialBackfill = false
                    if (startPercent > targetPercent) {
                        lastPersistedPercent = targetPercent
                        return@downloadFile
                    }
                    for (percent in startPercent..targetPercent) {
                        repository.markTransferProgress(
                            recordId = record.id,
                            progress = percent / 100.0
                        )
                        if (percent == targetPercent) {
                            break
                        }
                    }
                    lastPersistedPercent = targetPercent
                }
            )
            // Reached only after downloadFile returns the whole byte array, so a download that
            // throws leaves the seed untouched here.
            downloadRecoveryStore.clearSeed(
                userId = userId,
                deviceId = device.id,
                sourceRecordId = record.id
            )
            val content = deviceFileImportService.importDownloadedAudio(
                userId = userId,
                sourceRecordId = record.id,
                deviceId = device.id,
                deviceName = record.deviceDisplayNameSnapshot,
                remoteFileName = record.remoteFileName,
                fileBytes = fileBytes
            )
            // Links the record to the imported content before the device is told the download is
            // complete.
            repository.attachImportedContent(
                recordId = record.id,
                contentId = content.contentId,
                filePath = content.localFilePath
            )
            content
        }.mapCatching { content ->
            runCatching {
                bluetoothFileService.notifyDownloadCompleted(
                    sourceFileName = record.remoteFileName,
                    trace = trace
                )
                // The notice and cleanup bookkeeping run inside mapCatching, so they start only if
                // download, import and attach all succeeded.
                repository.markRemoteSourceCleanupSucceeded(record.id)
            }.recover { notifyError ->
                when (notifyError) {
                    is CancellationException -> throw notifyError
                    is BluetoothFileServiceException.RemoteFileNotFound -> {
                        // A missing remote file means nothing is left to clean up on the device,
                        // so this case also counts as success.
                        repository.markRemoteSourceCleanupSucceeded(record.id)
                    }

                    else -> {
                        // Other notice errors keep the transfer successful but mark cleanup as
                        // deferred. A blank or whitespace-only message is stored as null.
                        repository.markRemoteSourceCleanupDeferred(
                            recordId = record.id,
                            failureMessage = notifyError.message?.trim()?.ifEmpty { null }
                        )
                        BluetoothDeviceLogger.command(
                            "download-completed notify deferred file=${record.remoteFileName} recordId=${record.id} error=${notifyError.message ?: notifyError.javaClass.simpleName}",
                            trace
                        )
                    }
                }
            }.getOrThrow()
            // Runs whether remote cleanup succeeded or was deferred.
            scheduleUploadTaskCleanup(record.id)
            content
        }.onSuccess { content ->
            BluetoothDeviceLogger.command(
                "transfer success file=${record.remoteFileName} contentId=${content.contentId}",
                trace
            )
            // Because onSuccess is inline, this returns from transferRecord itself.
            return true
        }.onFailure { error ->
            if (error is CancellationException) {
                // mapCatching turns a rethrown cancellation into a failed Result, so it is thrown
                // again here instead of being recorded as a transfer failure.
                throw error
            }
            // Recovery state is saved before the record is marked failed, for every
            // non-cancellation error, including errors from import or the repository.
            persistTransferRecoveryState(
                userId = userId,
                deviceId = device.id,
                record = record,
                error = error,
                trace = trace
            )
            // The resolution supplies the failure kind, message and status written below, plus the
            // flag returned to the caller.
            val resolution = resolveTransferFailure(error)
            BluetoothDeviceLogger.command(
                "transfer failed file=${record.remoteFileName} kind=${resolution.failureKind.name} status=${resolution.status.name} continue=${resolution.shouldContinue} error=${error.message ?: error.javaClass.simpleName}",
                trace
            )
            repository.markTransferFailure(
                recordId = record.id,
                failureKind = resolution.failureKind,
                failureMessage = resolution.failureMessage,
                status = resolution.status
            )
            return resolution.shouldContinue
        }
        return false
    }

}
