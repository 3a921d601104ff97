/*
 * Runs one HTTP sync pass for a device. It probes the endpoint, syncs its time and lists its audio
 * files, then reconciles stored records against that list. Next it clears delete-requested files,
 * and only if that stage allows it downloads queued files. Linked content statuses are refreshed
 * before and after those stages. The HTTP transfer is ended only when the download stage did work.
 * FileSessionPassResult carries each stage's outcome.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * 连接、文件检查、下载与内容生成的编排层。
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val bluetoothClient: DeviceBluetoothClient,
    private val httpClient: DeviceHttpClient,
    private val autoSyncJobScope: CoroutineScope,
    private val telegramKeywordNotification: TelegramKeywordNotification? = null,
    private val supportedModels: Set<String> = setOf(SUPPORTED_DEVICE_MODEL),
    private val runTransferTask: suspend (String?, () -> Unit) -> Unit = { _, block -> block() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
// Call order matters here: every later step reads records that reconcileRemoteFiles has just
// rewritten from this pass's listing.
private suspend fun processHttpDevice(
    userId: String,
    device: DeviceInfo,
    resolved: ResolvedDeviceHttpEndpoint,
    reason: String
) {
    httpClient.probe(resolved)
    httpClient.syncTime(resolved)
    // Directories and non-audio entries are dropped here, so the reconcile, cleanup and download
    // steps never see them.
    val remoteFiles = fetchAllHttpFiles(resolved).filter { it.isFile && it.isAudio }
    // One timestamp is captured right after listing and shared by reconcile, missing-record
    // handling and the first status refresh, so all three judge the same snapshot.
    val remoteListGeneratedAtMillis = System.currentTimeMillis()
    val syncSessionId = UUID.randomUUID().toString()
    // A linked set collapses duplicate names while keeping listing order.
    val remoteFileNames = remoteFiles.mapTo(linkedSetOf()) { it.name }
    // Content generation is not triggered from this reconciliation.
    repository.reconcileRemoteFiles(
        userId = userId,
        device = device,
        files = remoteFiles.map { remoteFile -> BluetoothRemoteFile(name = remoteFile.name) },
        syncSessionId = syncSessionId,
        remoteListGeneratedAtMillis = remoteListGeneratedAtMillis,
        triggerContentGeneration = false,
    )
    clearMissingRemoteCounts(device.id, remoteFileNames)
    val storedRecords = repository.listDeviceRecords(device.id)
    val sessionTrace = BluetoothDeviceTraceContext(
        deviceId = device.id,
        sessionId = "device_file_sync",
        observationId = "sync_files_http",
    )
    reconcileRecordsMissingFromRemoteList(
        deviceId = device.id,
        remoteFileNames = remoteFileNames,
        storedRecords = storedRecords,
        remoteListGeneratedAtMillis = remoteListGeneratedAtMillis,
        trace = sessionTrace,
    )
    markLockedHttpFiles(device.id, remoteFiles)
    repository.refreshLinkedContentStatuses(
        userId = userId,
        nowMillis = remoteListGeneratedAtMillis,
    )
    // This stays false when cleanup stops the pass, which also skips ending the transfer.
    var completedMeaningfulStage = false
    val cleanupResult = cleanupDeleteRequestedFilesViaHttp(
        device = device,
        remoteFiles = remoteFiles,
        resolvedEndpoint = resolved,
    )
    if (cleanupResult.shouldContinue) {
        val downloadResult = transferQueuedRemoteFilesViaHttp(
            userId = userId,
            device = device,
            remoteFiles = remoteFiles,
            resolvedEndpoint = resolved,
        )
        completedMeaningfulStage = downloadResult.didPerformWork
    }
    // A fresh clock is used here, since cleanup and downloads may have taken time after the
    // listing.
    repository.refreshLinkedContentStatuses(
        userId = userId,
        nowMillis = System.currentTimeMillis(),
    )
    // Both the download work and the device check must hold before the transfer is ended.
    if (completedMeaningfulStage) {
        if (shouldEndHttpTransferAfterProcessingDevice(device, remoteFiles)) {
            endHttpTransferIfNeeded(resolved, device.id)
        }
    }
    BluetoothDeviceLogger.session(
        "http sync completed device=${device.id} reason=$reason endpoint=${resolved.endpoint.baseUrl} audio=${remoteFiles.size}"
    )
}

    // The defaults mean no work was done and the pass may continue.
    private data class FileSessionPassResult(
        val didPerformWork: Boolean = false,
        val shouldContinue: Boolean = true,
    )
}
