/*
 * Downloads audio files from a device over HTTP and imports them for the user, handling a bounded
 * batch of repository records per call. Records are chosen from the device's current listing, then
 * each one is downloaded, imported, attached to its content and released on the device, with
 * progress and outcomes written to the repository. A failing record is recorded and the loop moves
 * on to the next.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.data.DeviceFileImportService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpException
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val deviceFileImportService: DeviceFileImportService,
    private val httpClient: DeviceHttpClient,
    private val maxTransfersPerDevicePerCycle: Int,
) {
    private suspend fun transferQueuedRemoteFilesViaHttp(
        userId: String,
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
        resolved: ResolvedDeviceHttpEndpoint,
    ): FileSessionPassResult {
        // The LinkedHashSet keeps listing order, collapses duplicate names and gives fast
        // membership checks for the filter below.
        val transferableNames = remoteFiles
            .filter { it.isTransferableAudio() }
            .mapTo(LinkedHashSet()) { it.name }

        // A record qualifies only if it is not yet imported, still listed on the device and in a
        // retryable status, FAILED included. Records are then ordered by transferPriority and by
        // age within a priority, and capped: with a cap of 2 and three eligible records, only the
        // first two are handled this pass.
        val records = repository.listDeviceRecords(device.id)
            .filter { it.isVisibleToUser() && it.disposition == DeviceFileSyncDisposition.ACTIVE }
            .filter { record ->
                record.contentId == null &&
                    transferableNames.contains(record.remoteFileName) &&
                    record.status in setOf(
                        DeviceFileSyncStatus.PENDING_DISCOVERY,
                        DeviceFileSyncStatus.QUEUED,
                        DeviceFileSyncStatus.WAITING_DEVICE,
                        DeviceFileSyncStatus.FAILED,
                    )
            }
            .sortedWith(
                compareBy<DeviceFileSyncRecord>(
                    { transferPriority(it.status) },
                    { it.createdAtEpochMs },
                )
            )
            .take(maxTransfersPerDevicePerCycle)

        // For duplicate names associateBy keeps the last entry; a missing name gives a null
        // expected size.
        val remoteByName = remoteFiles.associateBy { it.name }

        for (record in records) {
            repository.markTransferStarted(record.id)

            // runCatching catches any Throwable from download, import or attach, so one bad record
            // does not abort the batch.
            val result = runCatching {
                val downloadResult = httpClient.downloadFile(
                    resolved = resolved,
                    fileName = record.remoteFileName,
                    expectedSizeBytes = remoteByName[record.remoteFileName]?.size,
                    onProgress = { downloaded ->
                        repository.markTransferProgress(
                            recordId = record.id,
                            bytesDownloaded = downloaded,
                        )
                    },
                )
                val importResult = deviceFileImportService.importDownloadedAudioFile(
                    userId = userId,
                    recordId = record.id,
                    deviceId = device.id,
                    deviceLabel = record.deviceDisplayNameSnapshot,
                    remoteFileName = record.remoteFileName,
                    finalFile = downloadResult.file,
                )
                repository.attachImportedContent(
                    recordId = record.id,
                    contentId = importResult.contentId,
                    localFilePath = importResult.localFilePath,
                )
                // The device is asked to release the file only after the content is attached
                // locally, and errors here never fail the record.
                try {
                    httpClient.markDownloadCompleted(
                        resolved = resolved,
                        fileName = record.remoteFileName,
                    )
                    repository.markRemoteSourceCleanupSucceeded(
                        recordId = record.id,
                    )
                } catch (error: Throwable) {
                    // A file already missing on the device counts as cleaned up.
                    if (error is DeviceHttpException.FileNotFound) {
                        repository.markRemoteSourceCleanupSucceeded(
                            recordId = record.id,
                        )
                    } else {
                        repository.markRemoteSourceCleanupDeferred(
                            recordId = record.id,
                            message = error.message,
                        )
                    }
                }
                // Runs whether the device cleanup succeeded or was deferred.
                scheduleUploadTaskCleanup(record.id)
            }
            // resolveHttpTransferFailure turns the error into the failure kind, message and next
            // status stored on the record.
            result.exceptionOrNull()?.let { error ->
                val resolution = resolveHttpTransferFailure(error)
                repository.markTransferFailure(
                    recordId = record.id,
                    failureKind = resolution.failureKind,
                    message = resolution.failureMessage,
                    status = resolution.status,
                )
            }
            // Runs after every record, whether it succeeded or failed.
            repository.refreshLinkedContentStatuses(userId)
        }

        // The first flag is true when any record was attempted, even if all of them failed; the
        // second is always true.
        return FileSessionPassResult(records.isNotEmpty(), true)
    }
}
