/*
 * Keeps file sync running for the signed-in user's devices and reports whether each device can be
 * reached. The device list merges owned devices with hinted ones, and presence is built from
 * Bluetooth visibility, the connected device name, per-device nearby and HTTP sighting times, and
 * a clock that ticks every 5 s. setActiveUser resets all per-session state and starts a loop that
 * runs a cycle at once and then every 20 s. triggerRefresh and retryUploadTask launch extra cycles
 * on the same scope, and a null user stops scanning and disconnects Bluetooth.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceApiService
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceStatus
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceSessionCoordinator
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState
import ai.zalberia.app.device.filesync.ble.BluetoothFileListMeta
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.ble.BluetoothFileVisibleDevice
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFileListResult
import ai.zalberia.app.device.filesync.data.DeviceAudioProcessingTaskRepository
import ai.zalberia.app.device.filesync.data.DeviceFileDownloadRecoveryStore
import ai.zalberia.app.device.filesync.data.DeviceFileImportService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpDiscoveryService
import ai.zalberia.app.device.http.DeviceHttpException
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

data class DeviceSyncUiState(
    val phase: Phase = Phase.IDLE,
    val deviceName: String? = null,
    val previewText: String? = null,
    val warningText: String? = null,
    val actionLabel: String? = null,
) {
    enum class Phase {
        IDLE,
        SYNCING,
        READY,
        LIMITED,
        REJECTED,
        ERROR,
    }
}

/**
 * 连接、文件检查、下载与内容生成的编排层。
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val taskRepository: DeviceAudioProcessingTaskRepository,
    private val bluetoothFileService: BluetoothFileService,
    private val deviceApiService: DeviceApiService,
    private val deviceFileImportService: DeviceFileImportService,
    private val downloadRecoveryStore: DeviceFileDownloadRecoveryStore,
    private val httpClient: DeviceHttpClient,
    private val httpDiscoveryService: DeviceHttpDiscoveryService
) {
    /**
     * SupervisorJob keeps one failed child, such as a cycle or an upload retry, from cancelling
     * the scope and the presence and clock jobs running in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val sessionCoordinator = BluetoothDeviceSessionCoordinator
    private val activeUserId = MutableStateFlow<String?>(null)
    private val ownedDevices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    /**
     * Devices passed to bindKnownDevices, keyed by id, so a later hint for the same id replaces
     * the earlier one.
     */
    private val hintedDevices = MutableStateFlow<Map<String, DeviceInfo>>(emptyMap())
    /**
     * Epoch-millisecond times at which each device id was last seen nearby or over HTTP, fed into
     * the presence state.
     */
    private val nearbySeenAtByDeviceId = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val httpSeenAtByDeviceId = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val presenceClock = MutableStateFlow(System.currentTimeMillis())
    private val cycleMutex = Mutex()
    /**
     * Owned devices come first, so for an id present in both lists the owned entry is merged with
     * the hinted one through mergeKnownMetadata. For example, owned "x" plus hinted "x" gives one
     * entry, owned.mergeKnownMetadata(hinted). The result is then sorted by name.
     */
    private val knownDevices = combine(
        ownedDevices,
        hintedDevices
    ) { devices, hinted ->
        val devicesById = linkedMapOf<String, DeviceInfo>()
        (devices + hinted.values).forEach { device ->
            devicesById[device.id] = devicesById[device.id]?.mergeKnownMetadata(device) ?: device
        }
        devicesById.values.sortedBy(DeviceInfo::displayName)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Combining six flows uses the list-of-values overload, so each cast depends on the order of
     * the flows listed below, and reordering them breaks the casts at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val presenceByDeviceId: StateFlow<Map<String, DevicePresenceState>> = combine<Any?, Map<String, DevicePresenceState>>(
        knownDevices,
        bluetoothFileService.visibleDevices,
        bluetoothFileService.connectedDeviceName,
        nearbySeenAtByDeviceId,
        httpSeenAtByDeviceId,
        presenceClock
    ) { values ->
        buildPresenceState(
            devices = values[0] as List<DeviceInfo>,
            visibleDevices = values[1] as List<*>,
            connectedDeviceName = values[2] as String?,
            nearbySeenAtByDeviceId = values[3] as Map<String, Long>,
            httpSeenAtByDeviceId = values[4] as Map<String, Long>,
            now = values[5] as Long
        )
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * The session loop started by setActiveUser, cancelled whenever the user changes.
     */
    private var periodicJob: Job? = null
    private var lastDeviceRefreshAtEpochMs: Long? = null
    /**
     * These per-device maps are plain mutable maps and are all cleared when the active user
     * changes.
     */
    private val recentRemoteListSnapshotsByDeviceId = mutableMapOf<String, List<RemoteFileListSnapshot>>()
    /**
     * Maps device id to remote file name to the number of consecutive misses. A name leaves the
     * map once it is seen again or reconciled.
     */
    private val consecutiveAuthoritativeMissingCountsByDeviceId =
        mutableMapOf<String, MutableMap<String, Int>>()
    /**
     * Keeps at most one pending cleanup job per source record id. A job's own finally block drops
     * its entry when it ends or is cancelled.
     */
    private val transientUploadCleanupJobs = mutableMapOf<String, Job>()
    /**
     * Read by shouldAttemptHttp; a device with no entry may be attempted at once.
     */
    private val lastHttpAttemptAtByDeviceId = mutableMapOf<String, Long>()

    init {
        // Ticks the presence clock so presence TTLs are re-evaluated over time.
        scope.launch {
            while (true) {
                // Presence is rebuilt every 5 s even when nothing else emits, so an expired 30 s
                // nearby TTL shows within about 5 s.
                delay(5_000L)
                presenceClock.value = System.currentTimeMillis()
            }
        }
    }

    fun bindKnownDevices(devices: List<DeviceInfo>) {
        // An empty list leaves the existing hints as they are.
        if (devices.isEmpty()) {
            return
        }

        hintedDevices.value = hintedDevices.value + devices.associateBy(DeviceInfo::id)
    }

    /**
     * A device that is not in the map reads as offline, and distinctUntilChanged drops the repeats
     * caused by clock ticks.
     */
    fun presence(deviceId: String): Flow<DevicePresenceState> =
        presenceByDeviceId
            .map { presenceMap ->
                presenceMap[deviceId] ?: DevicePresenceState.offline(deviceId)
            }
            .distinctUntilChanged()

    fun setActiveUser(userId: String?) {
        // Only skips when the same user is set and the loop is still alive, so setting the same
        // user again restarts a dead loop.
        if (activeUserId.value == userId && periodicJob?.isActive == true) {
            return
        }
        activeUserId.value = userId
        lastDeviceRefreshAtEpochMs = null
        recentRemoteListSnapshotsByDeviceId.clear()
        consecutiveAuthoritativeMissingCountsByDeviceId.clear()
        lastHttpAttemptAtByDeviceId.clear()
        periodicJob?.cancel()
        periodicJob = null
        cancelAllUploadTaskCleanupJobs()

        // Signing out empties owned and hinted devices, which empties knownDevices and so the
        // presence map as well.
        if (userId == null) {
            ownedDevices.value = emptyList()
            hintedDevices.value = emptyMap()
            nearbySeenAtByDeviceId.value = emptyMap()
            httpSeenAtByDeviceId.value = emptyMap()
            bluetoothFileService.stopScan()
            bluetoothFileService.disconnect("file_sync_signed_out")
            return
        }

        // The delay comes after each cycle, so the 20 000 ms gap runs from the end of one cycle to
        // the start of the next. The loop runs until periodicJob is cancelled.
        periodicJob = scope.launch {
            runCycleIfNeeded("session_start")
            while (true) {
                delay(periodicCycleIntervalMillis)
                runCycleIfNeeded("periodic")
            }
        }
    }

    fun triggerRefresh(reason: String = "manual") {
        if (activeUserId.value == null) {
            return
        }

        scope.launch {
            runCycleIfNeeded(reason)
        }
    }

    fun activeSnapshots(userId: String): Flow<List<DeviceFileSyncProgressSnapshot>> {
        return repository.observeActiveSnapshots(userId)
    }

    fun activeUploadTasks(userId: String): Flow<List<DeviceAudioProcessingTask>> {
        return taskRepository.observeTasks(userId)
    }

    fun retryUploadTask(
        userId: String,
        sourceRecordId: String
    ) {
        // Cleanup is cancelled first so the retried task is not removed while it is being reset.
        // Linked statuses are refreshed only after the cycle has run.
        scope.launch {
            cancelUploadTaskCleanup(sourceRecordId)
            taskRepository.retry(sourceRecordId)
            repository.markQueuedForRetry(sourceRecordId)
            runCycleIfNeeded("manual_upload_retry")
            repository.refreshLinkedContentStatuses(userId)
        }
    }

    /*
     * Runs one file sync cycle for the active user. It clears transient audio tasks and refreshes
     * linked content statuses, then serves owned devices reachable over HTTP. Next it scans Bluetooth
     * for the remaining owned devices and processes each match. Any owned device reached by neither
     * path is marked as waiting. The mutex keeps cycles from overlapping, and the user and device
     * state flows are read when a cycle starts.
     */
    // Runs one sync cycle for the active user; skipped while another cycle holds the mutex.
    private suspend fun runCycleIfNeeded(reason: String?) {
        // Returning here, before the lock is taken, keeps the finally block from unlocking a mutex
        // this call never held.
        val userId = activeUserId.value ?: return
        if (!cycleMutex.tryLock()) return

        try {
            taskRepository.cleanupTransientTasks()
            repository.refreshLinkedContentStatuses(userId = userId)
            // Only the reason "periodic" leaves the refresh optional; every other reason,
            // including null, forces it.
            refreshOwnedDevicesIfNeeded(force = reason != "periodic")

            // This is read after the refresh, so the cycle uses the newest list, held fixed for
            // the rest of the cycle.
            val ownedDevices = this.ownedDevices.value
            if (ownedDevices.isEmpty()) return

            val httpReachableDeviceIds = processHttpReachableDevices(
                userId = userId,
                devices = ownedDevices,
                reason = reason,
            )

            val discoveryResult = discoverOwnedBluetoothDevices(
                userId = userId,
                ownedDevices = ownedDevices,
            )
            // An incomplete scan returns without marking any device as waiting.
            if (!discoveryResult.scanCompleted) return

            val matches = discoveryResult.matches
            if (matches.isEmpty()) {
                val now = System.currentTimeMillis()
                ownedDevices
                    .filterNot { it.id in httpReachableDeviceIds }
                    .forEach { device ->
                        repository.markWaitingForDevice(deviceId = device.id, updatedAtEpochMs = now)
                    }
                return
            }

            // Match ids are collected so the final pass can skip devices already handled here,
            // whether they succeeded or failed.
            val matchedDeviceIds = linkedSetOf<String>()
            matches
                .filterNot { it.ownedDevice.id in httpReachableDeviceIds }
                .forEach { match ->
                    matchedDeviceIds += match.ownedDevice.id
                    try {
                        processMatch(
                            userId = userId,
                            match = match,
                        )
                    } catch (throwable: Throwable) {
                        // Cancellation is rethrown so the coroutine can stop. Any other failure
                        // affects only this device, which is marked waiting before the loop moves
                        // on.
                        if (throwable is CancellationException) throw throwable
                        BluetoothDeviceLogger.session(
                            "process match failed device=${match.ownedDevice.id} error=${
                                throwable.message ?: throwable::class.java.simpleName
                            }",
                        )
                        repository.markWaitingForDevice(
                            deviceId = match.ownedDevice.id,
                            updatedAtEpochMs = System.currentTimeMillis(),
                        )
                    }
                }

            // Example: owned devices A, B and C, where A is reachable over HTTP and B is matched.
            // Only C is marked as waiting.
            val now = System.currentTimeMillis()
            ownedDevices
                .filterNot { it.id in matchedDeviceIds }
                .filterNot { it.id in httpReachableDeviceIds }
                .forEach { device ->
                    repository.markWaitingForDevice(deviceId = device.id, updatedAtEpochMs = now)
                }
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            BluetoothDeviceLogger.session(
                "sync cycle failed reason=$reason error=${
                    throwable.message ?: throwable::class.java.simpleName
                }",
            )
        } finally {
            cycleMutex.unlock()
        }
    }

    /*
     * Keeps a cached list of the user's devices and tries file sync with each reachable one over HTTP.
     * DeviceSyncUiState holds the phase and text for the sync screen. The coordinator fetches owned
     * devices through deviceApiService and reuses them for 5 minutes. It then tries each active
     * device's HTTP endpoints in turn and reports which devices answered. All state sits in fields on
     * the instance, with no locking shown.
     */
    /**
     * Skips the fetch only when the call is not forced, a cached list exists and the last
     * successful refresh is recent. For example, a refresh at 10_000 ms checked at 20_000 ms gives
     * 10_000 < 15_000, so it returns early. An empty cached list always causes a fetch.
     */
    private suspend fun refreshOwnedDevicesIfNeeded(force: Boolean) {
        // A null timestamp means no successful refresh yet, so it counts as not recent.
        val hasRecentRefresh = lastDeviceRefreshAtEpochMs?.let { lastRefreshAt ->
            System.currentTimeMillis() - lastRefreshAt < deviceRefreshIntervalMillis
        } ?: false
        if (!force && ownedDevices.value.isNotEmpty() && hasRecentRefresh) {
            return
        }

        deviceApiService.fetchDevices(force)
            .onSuccess { devices ->
                ownedDevices.value = devices
                // Drops any hint whose key matches no fetched device id, so a hint cannot outlast
                // ownership.
                hintedDevices.value = hintedDevices.value.filterKeys { hintedDeviceId ->
                    devices.any { device -> device.id == hintedDeviceId }
                }
                // The time is recorded only on success, so after a failed fetch the next call
                // fetches again.
                lastDeviceRefreshAtEpochMs = System.currentTimeMillis()
            }
            .onFailure { error ->
                BluetoothDeviceLogger.session("refresh owned devices failed error=${error.message ?: error.javaClass.simpleName}")
            }
    }

    private suspend fun processHttpReachableDevices(
        userId: String,
        devices: List<DeviceInfo>,
        reason: String?,
    ): Set<String> {
        val reachableDeviceIds = mutableSetOf<String>()
        devices
            .filter { it.status == DeviceStatus.ACTIVE }
            .forEach forEachDevice@{ device ->
            if (!shouldAttemptHttp(device.id)) {
                return@forEachDevice
            }
            val endpoints = httpDiscoveryService.endpointCandidates(device)
            // Endpoints are tried in order, and the first that returns without throwing ends the
            // loop for this device. If every endpoint throws, the device is left out of the result
            // and no attempt time is recorded here.
            for (endpoint in endpoints) {
                try {
                    processHttpDevice(
                        userId = userId,
                        device = device,
                        resolved = endpoint,
                        reason = reason,
                    )
                    lastHttpAttemptAtByDeviceId[device.id] = System.currentTimeMillis()
                    markHttpSeen(device.id)
                    reachableDeviceIds += device.id
                    return@forEachDevice
                } catch (t: Throwable) {
                    BluetoothDeviceLogger.session(
                        "http sync skipped device=${device.id} endpoint=${endpoint.endpoint.baseUrl} reason=$reason error=${t.message ?: t.javaClass.simpleName}",
                    )
                }
            }
        }
        return reachableDeviceIds
    }

    /*
     * Runs one HTTP sync pass for a device. It probes the endpoint, syncs its time and lists its audio
     * files, then reconciles stored records against that list. Next it clears delete-requested files,
     * and only if that stage allows it downloads queued files. Linked content statuses are refreshed
     * before and after those stages. The HTTP transfer is ended only when the download stage did work.
     * FileSessionPassResult carries each stage's outcome.
     */
    // Call order matters here: every later step reads records that reconcileRemoteFiles has just
    // rewritten from this pass's listing.
    private suspend fun processHttpDevice(
        userId: String,
        device: DeviceInfo,
        resolved: ResolvedDeviceHttpEndpoint,
        reason: String?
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
        // Missing records are not reconciled here; reconcileRecordsMissingFromRemoteList does that
        // below.
        repository.reconcileRemoteFiles(
            userId = userId,
            device = device,
            remoteFiles = remoteFiles.map { remoteFile -> BluetoothRemoteFile(name = remoteFile.name) },
            batchId = syncSessionId,
            seenAtEpochMs = remoteListGeneratedAtMillis,
            reconcileMissing = false,
        )
        clearMissingRemoteCounts(device.id, remoteFileNames)
        val storedRecords = repository.listDeviceRecords(device.id)
        val sessionTrace = BluetoothDeviceTraceContext(
            deviceId = device.id,
            owner = "device_file_sync",
            operation = "sync_files_http",
        )
        reconcileRecordsMissingFromRemoteList(
            deviceId = device.id,
            remoteFileNames = remoteFileNames,
            existingRecords = storedRecords,
            seenAtEpochMs = remoteListGeneratedAtMillis,
            trace = sessionTrace,
        )
        markLockedHttpFiles(device.id, remoteFiles)
        repository.refreshLinkedContentStatuses(
            userId = userId,
            updatedAtEpochMs = remoteListGeneratedAtMillis,
        )
        // This stays false when cleanup stops the pass, which also skips ending the transfer.
        var completedMeaningfulStage = false
        val cleanupResult = cleanupDeleteRequestedFilesViaHttp(
            device = device,
            remoteFiles = remoteFiles,
            resolved = resolved,
        )
        if (cleanupResult.shouldContinue) {
            val downloadResult = transferQueuedRemoteFilesViaHttp(
                userId = userId,
                device = device,
                remoteFiles = remoteFiles,
                resolved = resolved,
            )
            completedMeaningfulStage = downloadResult.didPerformWork
        }
        // A fresh clock is used here, since cleanup and downloads may have taken time after the
        // listing.
        repository.refreshLinkedContentStatuses(
            userId = userId,
            updatedAtEpochMs = System.currentTimeMillis(),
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

    /*
     * Reconciles the device's HTTP file listing with the sync repository. It pages through the listing
     * until the device reports no more files, then marks matching records whose files are locked as
     * waiting on the device. Only active records that match by remote name and have not reached their
     * local checkpoint are changed.
     */
    // Fetches every page of the device's HTTP file listing.
    private suspend fun fetchAllHttpFiles(
        resolved: ResolvedDeviceHttpEndpoint
    ): List<DeviceHttpFileEntry> {
        val files = mutableListOf<DeviceHttpFileEntry>()
        var offset = 0
        while (true) {
            val page = httpClient.fetchFiles(resolved, offset, httpFileListLimit)
            files += page.files
            // An empty page also stops the loop, so a listing that claims more files but returns
            // none cannot spin forever.
            if (!page.hasMore || page.files.isEmpty()) {
                break
            }
            // The offset advances by the files actually returned, so a 30-file page under a 50
            // limit resumes at 30.
            offset += page.files.size
        }
        return files
    }

    // Marks active records whose remote file the device holds locked as waiting on the device.
    private suspend fun markLockedHttpFiles(
        deviceId: String,
        files: List<DeviceHttpFileEntry>
    ) {
        if (files.none { it.locked }) return
        // If two records share a remote name, associateBy keeps the last one.
        val recordsByName = repository.listDeviceRecords(deviceId)
            .associateBy { it.remoteFileName }
        files.filter { it.locked }.forEach { lockedFile ->
            val record = recordsByName[lockedFile.name] ?: return@forEach
            if (record.disposition != DeviceFileSyncDisposition.ACTIVE) return@forEach
            if (record.hasReachedLocalCheckpoint) return@forEach
            repository.markTransferFailure(
                record.id,
                DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                null,
                status = DeviceFileSyncStatus.WAITING_DEVICE
            )
        }
    }

    /*
     * Asks the device over HTTP to clear files the repository flags for deletion, and records each
     * record's cleanup state. Each record moves from started to succeeded or deferred, and the pass
     * reports whether it finished.
     */
    private suspend fun cleanupDeleteRequestedFilesViaHttp(
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
        resolved: ResolvedDeviceHttpEndpoint,
    ): FileSessionPassResult {
        // Candidates are looked up against the names the device lists now; the linked set drops
        // duplicate names.
        val remoteNames = remoteFiles.mapTo(linkedSetOf()) { it.name }
        val candidates = repository.listDeletionCandidates(device.id, remoteNames)
        // Each record is marked started before its HTTP call.
        candidates.forEach { record ->
            repository.markRemoteSourceCleanupStarted(
                recordId = record.id,
            )
            val result = runCatching {
                httpClient.markDownloadCompleted(resolved, record.remoteFileName)
                repository.markRemoteSourceCleanupSucceeded(
                    recordId = record.id,
                )
            }
            // A failure from the HTTP call or from the success update lands here.
            result.onFailure { error ->
                // A file the device no longer has counts as cleaned up.
                if (error is DeviceHttpException.FileNotFound) {
                    repository.markRemoteSourceCleanupSucceeded(
                        recordId = record.id,
                    )
                } else {
                    repository.markRemoteSourceCleanupDeferred(
                        recordId = record.id,
                        failureMessage = error.message,
                    )
                    // This returns from the whole method: with three candidates and the second
                    // failing, the third is not tried.
                    return FileSessionPassResult(
                        didPerformWork = candidates.isNotEmpty(),
                        shouldContinue = false,
                    )
                }
            }
        }
        // With no candidates, shouldContinue is still true while didPerformWork is false.
        return FileSessionPassResult(
            didPerformWork = candidates.isNotEmpty(),
            shouldContinue = true,
        )
    }

    /*
     * Downloads audio files from a device over HTTP and imports them for the user, handling a bounded
     * batch of repository records per call. Records are chosen from the device's current listing, then
     * each one is downloaded, imported, attached to its content and released on the device, with
     * progress and outcomes written to the repository. A failing record is recorded and the loop moves
     * on to the next.
     */
    private suspend fun transferQueuedRemoteFilesViaHttp(
        userId: String,
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
        resolved: ResolvedDeviceHttpEndpoint,
    ): FileSessionPassResult {
        // The LinkedHashSet keeps listing order, collapses duplicate names and gives fast
        // membership checks for the filter below.
        val transferableNames = remoteFiles
            .filter { it.isTransferableAudio }
            .mapTo(LinkedHashSet()) { it.name }

        // A record qualifies only if it is not yet imported, still listed on the device and in a
        // retryable status, FAILED included. Records are then ordered by transferPriority and by
        // age within a priority, and capped: with a cap of 2 and three eligible records, only the
        // first two are handled this pass.
        val records = repository.listDeviceRecords(device.id)
            .filter { it.isVisibleToUser && it.disposition == DeviceFileSyncDisposition.ACTIVE }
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
                    { it.status.transferPriority() },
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
                            progress = downloaded,
                        )
                    },
                )
                val importResult = deviceFileImportService.importDownloadedAudioFile(
                    userId = userId,
                    sourceRecordId = record.id,
                    deviceId = device.id,
                    deviceDisplayName = record.deviceDisplayNameSnapshot,
                    remoteFileName = record.remoteFileName,
                    sourceFile = downloadResult.localFile,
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
                            failureMessage = error.message,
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
                    failureMessage = resolution.failureMessage,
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

    /*
     * Decides whether a device's HTTP transfer session can close, closes it, maps transfer errors to
     * sync states, and keeps per-device HTTP timing. The close check combines repository records with
     * the device's remote file listing. The session stays open while a user-visible, ACTIVE record
     * with no content still matches a transferable audio file in a retryable status, or while the
     * repository reports deletion candidates. Ending a transfer never throws to the caller; failures
     * are only logged. Attempt throttling compares the last attempt time against the companion's
     * interval, and markHttpSeen publishes last-seen times through a state flow.
     */
    private suspend fun shouldEndHttpTransferAfterProcessingDevice(
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
    ): Boolean {
        // Names of every remote entry, audio or not, feed the deletion query.
        val remoteNames = remoteFiles.map { it.name }.toSet()
        val hasRemainingTransfers = remainingHttpTransferCandidates(device.id, remoteFiles).isNotEmpty()
        val hasRemainingDeletes = repository.listDeletionCandidates(device.id, remoteNames).isNotEmpty()
        // Either kind of outstanding work keeps the session open; the result is true only when
        // both lists are empty.
        return if (hasRemainingTransfers || hasRemainingDeletes) {
            BluetoothDeviceLogger.command(
                "keeping HTTP transfer session open " +
                    "device=${device.id} transfers=$hasRemainingTransfers cleanup=$hasRemainingDeletes",
            )
            false
        } else {
            true
        }
    }

    private suspend fun remainingHttpTransferCandidates(
        deviceId: String,
        remoteFiles: List<DeviceHttpFileEntry>,
    ): List<DeviceFileSyncRecord> {
        // Only transferable audio names count, so a record matching a non-audio remote file never
        // holds the session open.
        val remoteAudioNames = remoteFiles
            .filter { file -> file.isTransferableAudio }
            .map { file -> file.name }
            .toSet()
        // A record qualifies only when it passes every filter below. For example, a FAILED record
        // whose file is no longer in the device listing is excluded.
        return repository.listDeviceRecords(deviceId)
            .asSequence()
            .filter { record -> record.isVisibleToUser }
            .filter { record -> record.disposition == DeviceFileSyncDisposition.ACTIVE }
            .filter { record -> record.contentId == null }
            .filter { record -> record.remoteFileName in remoteAudioNames }
            .filter { record ->
                record.status in setOf(
                    DeviceFileSyncStatus.PENDING_DISCOVERY,
                    DeviceFileSyncStatus.QUEUED,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    DeviceFileSyncStatus.FAILED,
                )
            }
            .toList()
    }

    private suspend fun endHttpTransferIfNeeded(
        resolved: ResolvedDeviceHttpEndpoint,
        deviceId: String,
    ) {
        // Any exception from endTransfer is captured here, so a failed close is reported only as a
        // deferred log line.
        runCatching { httpClient.endTransfer(resolved) }
            .onSuccess {
                BluetoothDeviceLogger.command(
                    "HTTP end transfer completed device=$deviceId endpoint=${resolved.endpoint.baseUrl}",
                )
            }
            .onFailure { error ->
                BluetoothDeviceLogger.command(
                    "HTTP end transfer deferred device=$deviceId " +
                        "endpoint=${resolved.endpoint.baseUrl} error=${error.message}",
                )
            }
    }

    private fun resolveHttpTransferFailure(error: Throwable): TransferFailureResolution {
        // Blank or whitespace-only messages become null; only the unknown-error branch carries the
        // message forward.
        val message = error.message?.trim()?.takeIf(String::isNotEmpty)
        // A locked or missing file and transport errors leave the record WAITING_DEVICE. Any other
        // error marks it FAILED. The last argument is false only for network and server failures.
        return when (error) {
            is DeviceHttpException.FileLocked ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    true,
                )
            is DeviceHttpException.FileNotFound ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    true,
                )
            is DeviceHttpException.NetworkFailure,
            is DeviceHttpException.ServerError,
            ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.TRANSPORT,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    false,
                )
            else ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.UNKNOWN,
                    message,
                    DeviceFileSyncStatus.FAILED,
                    true,
                )
        }
    }

    private fun shouldAttemptHttp(deviceId: String): Boolean {
        val lastAttemptAt = lastHttpAttemptAtByDeviceId[deviceId] ?: return true
        // For example, with an interval of 30000 and a last attempt at 100000, a time of 129999
        // gives 29999 and returns false, while 130000 returns true.
        return System.currentTimeMillis() - lastAttemptAt >= minimumHttpAttemptIntervalMillis
    }

    private fun markHttpSeen(deviceId: String) {
        val now = System.currentTimeMillis()
        // Adding the pair yields a new map that overwrites any earlier time for this device, and
        // assigning it to value emits the update.
        httpSeenAtByDeviceId.value = httpSeenAtByDeviceId.value +
            (deviceId to now)
    }

    /*
     * Matches a user's owned devices against nearby Bluetooth file-service devices, trying the
     * cheapest source first: an existing connection, then recent sightings, then a fresh timed scan.
     * Owned and visible devices are paired by name through matchesBluetoothFileName. Matched devices
     * are recorded with markNearbySeen, and when there are several they are ordered by their count of
     * pending sync records. The scanCompleted flag in the result is false only when no
     * scan could run, either because a connection was in progress or held, or because the scan failed
     * to start.
     */
    /**
     * scanWindowMillis is how long a fresh scan runs before its results are read.
     * recentVisibleDeviceTtlMillis bounds how old a sighting may be and still count, both for reuse
     * and after a scan.
     */
    private suspend fun discoverOwnedBluetoothDevices(
        userId: String,
        ownedDevices: List<ai.zalberia.app.device.DeviceInfo>
    ): DiscoveryCycleResult {
        // takeLast(8) uses the whole userId when it is shorter than eight characters.
        val discoveryTrace = BluetoothDeviceTraceContext(
            deviceId = "owned_devices",
            traceId = "discovery_${userId.takeLast(8)}",
            owner = "device_file_sync",
            operation = "discover_devices"
        )
        // An owned device that is already connected is reused without scanning.
        val connectedSnapshotName = bluetoothFileService.connectedDeviceName.value
        if (!connectedSnapshotName.isNullOrBlank()) {
            val connectedOwnedDevice = ownedDevices.firstOrNull { ownedDevice ->
                ownedDevice.matchesBluetoothFileName(connectedSnapshotName)
            }
            if (connectedOwnedDevice != null) {
                markNearbySeen(connectedOwnedDevice.id)
                // The name can match while this is null; the result then has no matches but still
                // reports a delivered lookup, and the device has already been marked nearby.
                val connectedDevice = bluetoothFileService.connectedDevice.value
                BluetoothDeviceLogger.command(
                    message = "discovery reusing connected device name=$connectedSnapshotName",
                    trace = discoveryTrace
                )
                return DiscoveryCycleResult(
                    matches = listOfNotNull(
                        connectedDevice?.let { device ->
                            OwnedBluetoothMatch(
                                ownedDevice = connectedOwnedDevice,
                                bluetoothDevice = device
                            )
                        }
                    ),
                    scanCompleted = true
                )
            }
        }
        val recentDevices = bluetoothFileService.visibleDevicesSnapshot(
            maxAgeMillis = recentVisibleDeviceTtlMillis
        )
        // Each owned device takes only the first visible device whose name matches, and owned
        // devices with no match are dropped.
        val recentMatches = ownedDevices.mapNotNull { ownedDevice ->
            recentDevices
                .firstOrNull { visibleDevice -> ownedDevice.matchesBluetoothFileName(visibleDevice.name) }
                ?.let { visibleDevice -> OwnedBluetoothMatch(ownedDevice = ownedDevice, bluetoothDevice = visibleDevice) }
        }
        if (recentMatches.isNotEmpty()) {
            markNearbySeen(recentMatches.map { match -> match.ownedDevice.id })
            BluetoothDeviceLogger.command(
                message = "discovery reused recent scan visibleCount=${recentDevices.size} matchCount=${recentMatches.size}",
                trace = discoveryTrace
            )
            return DiscoveryCycleResult(
                matches = prioritizeMatches(userId, recentMatches),
                scanCompleted = true
            )
        }
        // A scan is only started while no connection is being made or held.
        val connectionState = bluetoothFileService.connectionState.value
        if (!connectionState.let {
                it == ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState.CONNECTING ||
                    it == ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState.CONNECTED
            }
        ) {
            try {
                bluetoothFileService.startScan(traceContext = discoveryTrace)
            } catch (error: BluetoothFileServiceException) {
                BluetoothDeviceLogger.session(
                    message = "discovery scan start failed error=${error.message ?: error::class.java.simpleName}",
                    trace = discoveryTrace
                )
                return DiscoveryCycleResult(matches = emptyList(), scanCompleted = false)
            }
            // The scan is left running for the whole window so sightings can collect before the
            // snapshot below is read.
            delay(scanWindowMillis)
        } else {
            BluetoothDeviceLogger.session(
                message = "discovery skipped bluetoothState=${connectionState.name.lowercase(Locale.US)} connectedName=${connectedSnapshotName ?: "null"}",
                trace = discoveryTrace
            )
            return DiscoveryCycleResult(matches = emptyList(), scanCompleted = false)
        }
        // The snapshot is read before the scan stops. Because of the age limit it can also include
        // sightings from before this scan.
        val visibleDevices = bluetoothFileService.visibleDevicesSnapshot(
            maxAgeMillis = recentVisibleDeviceTtlMillis
        )
        bluetoothFileService.stopScan(traceContext = discoveryTrace)

        val matches = ownedDevices.mapNotNull { ownedDevice ->
            visibleDevices
                .firstOrNull { visibleDevice -> ownedDevice.matchesBluetoothFileName(visibleDevice.name) }
                ?.let { visibleDevice -> OwnedBluetoothMatch(ownedDevice = ownedDevice, bluetoothDevice = visibleDevice) }
        }
        // markNearbySeen is skipped when nothing matched.
        if (matches.isNotEmpty()) {
            markNearbySeen(matches.map { match -> match.ownedDevice.id })
        }
        BluetoothDeviceLogger.command(
            message = "discovery completed visibleCount=${visibleDevices.size} matchCount=${matches.size}",
            trace = discoveryTrace
        )

        return DiscoveryCycleResult(
            matches = prioritizeMatches(userId, matches),
            scanCompleted = true
        )
    }

    private suspend fun prioritizeMatches(
        userId: String,
        matches: List<OwnedBluetoothMatch>
    ): List<OwnedBluetoothMatch> {
        // With zero or one match there is nothing to order, so the repository is not queried.
        if (matches.size <= 1) return matches
        val pendingCounts = pendingCountsByDeviceId(userId)
        // Matches are ordered by pending count, highest first, with ties broken by device id in
        // descending order. For example, with counts A=2, B=5 and C=2, the order is B, C, A.
        return matches.sortedWith(
            compareByDescending<OwnedBluetoothMatch> { pendingCounts[it.ownedDevice.id] ?: 0 }
                .thenByDescending { it.ownedDevice.id }
                .thenBy { it.ownedDevice.id }
        )
    }

    /**
     * Only records that are visible to the user and not in a final state are counted. A device
     * with no such records has no entry here, and prioritizeMatches treats it as 0.
     */
    private suspend fun pendingCountsByDeviceId(userId: String): Map<String, Int> {
        return repository.listUserRecords(userId)
            .filter { record -> record.isVisibleToUser && !record.isFinalState }
            .groupingBy { record -> record.deviceId }
            .eachCount()
    }

    /*
     * Runs one file-sync pass for a matched Bluetooth device and keeps the local repository in step
     * with the device's audio files. processMatch holds the device session and makes sure the file
     * service is connected to the matched device. It then waits for remote file access, lists the
     * files and grades how far that listing can be trusted. Only a fully trusted listing can mark
     * records as gone, clean up deletions and start transfers. The finally block always disconnects
     * and releases the session, so each acquire is paired with a release.
     */
    /**
     * remoteReadyTimeoutMillis is the longest wait for remote file access in each pass.
     */
    private suspend fun processMatch(userId: String, match: OwnedBluetoothMatch) {
        val trace = BluetoothDeviceTraceContext(match.ownedDevice.id, "device_file_sync", "sync_files")
        // The session is taken before any Bluetooth call and released in finally. An exception
        // after this point therefore still frees it.
        sessionCoordinator.acquire(match.ownedDevice.id, trace)
        var didPerformWork = false
        try {
            val activeDevice = bluetoothFileService.connectedDevice.value
            // A null active device also differs from the match's address. So disconnect runs even
            // when nothing is connected.
            if (activeDevice?.address != match.bluetoothDevice.address) {
                BluetoothDeviceLogger.command(
                    "disconnect active device name=${activeDevice?.name} address=${activeDevice?.address} before switching to ${match.bluetoothDevice.name}/${match.bluetoothDevice.address}",
                    trace
                )
                bluetoothFileService.disconnect("file_sync_switch_device", trace)
            }
            // The state is read again after any disconnect, so connect is skipped only when the
            // matched device is still the active one.
            if (bluetoothFileService.connectedDevice.value?.address != match.bluetoothDevice.address) {
                bluetoothFileService.connect(match.bluetoothDevice, trace)
            }

            val ready = bluetoothFileService.waitUntilRemoteFileAccessReady(remoteReadyTimeoutMillis, trace)
            // On timeout the device is marked as waiting at the current time. didPerformWork is
            // still false here, so finally only disconnects and releases.
            if (!ready) {
                BluetoothDeviceLogger.command("remote file access not ready", trace)
                repository.markWaitingForDevice(match.ownedDevice.id, System.currentTimeMillis())
                return
            }
            markNearbySeen(match.ownedDevice.id)

            val result = bluetoothFileService.listFiles(trace)
            // Non-audio entries are dropped. Name sets are built as LinkedHashSet, which merges
            // duplicate names and keeps the listing order.
            val audioFiles = result.files.filter { it.isAudio }
            val trust = recordRemoteListSnapshot(
                match.ownedDevice.id,
                result,
                audioFiles.mapTo(LinkedHashSet()) { it.name }
            )
            val syncRunId = UUID.randomUUID().toString()
            // The listing's own timestamp is used, not the wall clock, so every reconcile and
            // refresh in this pass shares one time.
            val listedAt = result.timestampEpochMillis
            // Missing-remote counts are cleared for every listed audio name, whatever the trust
            // level.
            clearMissingRemoteCounts(match.ownedDevice.id, audioFiles.mapTo(LinkedHashSet()) { it.name })
            BluetoothDeviceLogger.command(
                "remote list snapshot trust=${trust.name.lowercase(Locale.US)} parsedCount=${result.files.size} audioCount=${audioFiles.size} payloadBytes=${result.payloadBytes} readAttempts=${result.readAttempts} metaTotal=${result.meta?.total ?: -1} hasMore=${result.meta?.hasMore ?: false}",
                trace
            )

            // Only a trusted listing may mark records as gone and drive cleanup and transfers.
            when (trust) {
                RemoteFileListTrust.AUTHORITATIVE -> {
                    repository.reconcileRemoteFiles(userId, match.ownedDevice, audioFiles, syncRunId, listedAt, false)
                    val deviceId = match.ownedDevice.id
                    val remoteFileNames = audioFiles.mapTo(LinkedHashSet()) { it.name }
                    val records = repository.listDeviceRecords(match.ownedDevice.id)
                    // Records are read after reconcileRemoteFiles, so rows it just wrote are
                    // included when finding records absent from the listing.
                    reconcileRecordsMissingFromRemoteList(deviceId, remoteFileNames, records, listedAt, trace)
                    repository.refreshLinkedContentStatuses(userId, listedAt)
                    val cleanupResult = cleanupDeleteRequestedFiles(match.ownedDevice, audioFiles, trace)
                    didPerformWork = didPerformWork || cleanupResult.didPerformWork
                    // Transfers run only when cleanup reports that work may go on. Each step's
                    // didPerformWork is ORed into the pass total.
                    if (cleanupResult.shouldContinue) {
                        val transferResult = transferQueuedRemoteFiles(userId, match.ownedDevice, audioFiles, trace)
                        didPerformWork = didPerformWork || transferResult.didPerformWork
                    }
                }
                RemoteFileListTrust.SUSPECT_PARTIAL, RemoteFileListTrust.UNKNOWN -> {
                    if (audioFiles.isNotEmpty()) {
                        repository.reconcileRemoteFiles(userId, match.ownedDevice, audioFiles, syncRunId, listedAt, false)
                    }
                }
                RemoteFileListTrust.WEAK_EMPTY -> Unit
            }
            // This runs for every trust level. For AUTHORITATIVE it runs a second time, after
            // cleanup and transfers.
            repository.refreshLinkedContentStatuses(userId, listedAt)
        } finally {
            // The transfer is only closed on the device when this pass moved or deleted files.
            if (didPerformWork && bluetoothFileService.connectionState.value == BluetoothFileConnectionState.CONNECTED) {
                try {
                    bluetoothFileService.endTransfer(trace)
                    BluetoothDeviceLogger.command("end transfer completed", trace)
                } catch (error: Throwable) {
                    BluetoothDeviceLogger.command(
                        "end transfer failed error=${error.message ?: error.javaClass.simpleName}",
                        trace
                    )
                }
            }
            // The device is disconnected on every exit, including early return and exceptions,
            // before the session is released.
            bluetoothFileService.disconnect("file_sync_match_finished", trace)
            sessionCoordinator.release(match.ownedDevice.id, trace)
        }
    }

    /*
     * Runs two sync passes for one device against the file names it currently reports: one deletes
     * records flagged for deletion, the other transfers queued files. Both passes build a name set
     * from the remote listing, pick matching records from the repository, handle them one at a time
     * and stop at the first failure. Each returns a FileSessionPassResult whose first flag says
     * whether any candidate existed and whose second says whether the transport stayed usable.
     */
    /**
     * maxTransfersPerDevicePerCycle caps the transfers one pass attempts; a value of zero yields no
     * candidates.
     */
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
            .sortedWith(compareBy({ it.status.transferPriority() }, { it.createdAtEpochMs }))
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

    /*
     * Moves one device file record through a Bluetooth download, a local audio import and a completion
     * notice back to the device, recording each stage in the repository. transferRecord marks the
     * record started and loads any resume seed from the recovery store. It then downloads while saving
     * percent progress, clears the seed, imports the bytes and attaches the imported content. A failed
     * completion notice only defers remote cleanup and does not fail the transfer. Any other failure
     * saves recovery state and is mapped to a resolution. Cancellation is always rethrown, never
     * recorded as a failure.
     */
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
            recordId = record.id,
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
                fileName = record.remoteFileName,
                traceContext = trace,
                resumeSeed = resumeSeed,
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
                recordId = record.id
            )
            val content = deviceFileImportService.importDownloadedAudio(
                userId = userId,
                sourceRecordId = record.id,
                deviceId = device.id,
                deviceDisplayName = record.deviceDisplayNameSnapshot,
                remoteFileName = record.remoteFileName,
                audioBytes = fileBytes
            )
            // Links the record to the imported content before the device is told the download is
            // complete.
            repository.attachImportedContent(
                recordId = record.id,
                contentId = content.contentId,
                localFilePath = content.localFilePath
            )
            content
        }.mapCatching { content ->
            runCatching {
                bluetoothFileService.notifyDownloadCompleted(
                    fileName = record.remoteFileName,
                    traceContext = trace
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
                traceContext = trace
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
    /**
     * These keep no mutable state; every stored effect goes through repository and
     * downloadRecoveryStore, keyed by record id and, for seeds, also by user and device.
     */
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
                deviceId = deviceId,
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

        // The device id is the key, matching the key used by clearSeed above, so a later clear
        // removes this entry.
        downloadRecoveryStore.persistSeed(
            userId = userId,
            deviceId = deviceId,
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
                failureMessage = resolution.failureMessage,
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
                shouldContinue = true,
            )
            is BluetoothFileServiceException.RemoteFileChangedDuringSend -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_CHANGED,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldContinue = true,
            )
            is BluetoothFileServiceException.RemoteFileNotFound -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                status = DeviceFileSyncStatus.WAITING_DEVICE,
                failureMessage = null,
                shouldContinue = true,
            )
            is BluetoothFileServiceException.DeviceError -> when {
                // Phrases are checked in order and the first match wins, so a message containing
                // both "being written" and "not found" is classed as REMOTE_FILE_LOCKED.
                normalized.contains("being written") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldContinue = true,
                )
                normalized.contains("not found") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldContinue = true,
                )
                // "transfer busy" is the only DeviceError case that schedules no retry; it shares
                // that with the plain transport and V2 errors below.
                normalized.contains("transfer busy") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldContinue = false,
                )
                else -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                    status = DeviceFileSyncStatus.WAITING_DEVICE,
                    failureMessage = null,
                    shouldContinue = true,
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
                shouldContinue = false,
            )
            is BluetoothFileServiceException.InvalidPayload -> when {
                // For example, a message containing "empty file" gives REMOTE_FILE_EMPTY and
                // FAILED, with a fixed message in place of the device text. It still schedules a
                // retry.
                normalized.contains("empty file") -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_EMPTY,
                    status = DeviceFileSyncStatus.FAILED,
                    failureMessage = "Audio file is empty",
                    shouldContinue = true,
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
                    shouldContinue = true,
                )
                else -> TransferFailureResolution(
                    failureKind = DeviceFileSyncFailureKind.INVALID_AUDIO,
                    status = DeviceFileSyncStatus.FAILED,
                    failureMessage = message,
                    shouldContinue = true,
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
                shouldContinue = false,
            )
            else -> TransferFailureResolution(
                failureKind = DeviceFileSyncFailureKind.UNKNOWN,
                status = DeviceFileSyncStatus.FAILED,
                failureMessage = message,
                shouldContinue = true,
            )
        }
    }

    /*
     * Tracks per-device file sync state for a Bluetooth device and drives cleanup from it. Each remote
     * file listing is graded by how far it can be trusted, and a bounded history of those listings is
     * kept per device. Known records that are missing from listings are counted over consecutive
     * calls, and only after a threshold does the repository hear that a remote file is gone. Delete
     * errors from the Bluetooth file service are mapped to a failure kind plus a pending-list-cleanup
     * flag. Finished upload tasks are removed after a retention delay by jobs on the supplied scope,
     * and nearby sightings are kept as per-device timestamps in state flows.
     */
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
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                failureMessage = null,
                shouldContinue = true,
            )

            // A device error saying the file is being written is mapped to the same result as an
            // explicit lock.
            error is BluetoothFileServiceException.DeviceError && message.contains("being written") -> DeleteFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                failureMessage = null,
                shouldContinue = true,
            )

            error is BluetoothFileServiceException.DeviceError && message.contains("not found") -> DeleteFailureResolution(
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                failureMessage = null,
                shouldContinue = true,
            )

            // A busy device and the connection-level failures below are the only outcomes with
            // shouldContinue false.
            error is BluetoothFileServiceException.DeviceError && message.contains("busy") -> DeleteFailureResolution(
                failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                failureMessage = null,
                shouldContinue = false,
            )

            error is BluetoothFileServiceException.DeviceError -> DeleteFailureResolution(
                failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                failureMessage = null,
                shouldContinue = true,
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
                failureKind = DeviceFileSyncFailureKind.TRANSPORT,
                failureMessage = null,
                shouldContinue = false,
            )

            else -> DeleteFailureResolution(
                failureKind = DeviceFileSyncFailureKind.UNKNOWN,
                failureMessage = normalizedMessage,
                shouldContinue = true,
            )
        }
    }

    private fun scheduleUploadTaskCleanup(sourceRecordId: String) {
        // Cancelling first means rescheduling the same id restarts the retention delay instead of
        // running two removals.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // If the job is cancelled during the delay, the task is never removed, but the
                // finally block still drops its own map entry.
                delay(uploadCompletedRetentionMillis)
                taskRepository.remove(sourceRecordId)
            } finally {
                val thisJob = coroutineContext[Job]
                synchronized(transientUploadCleanupJobs) {
                    if (transientUploadCleanupJobs[sourceRecordId] === thisJob) {
                        transientUploadCleanupJobs.remove(sourceRecordId)
                    }
                }
            }
        }
        synchronized(transientUploadCleanupJobs) {
            cancelUploadTaskCleanup(sourceRecordId)
            transientUploadCleanupJobs[sourceRecordId] = job
        }
        job.start()
    }

    private fun cancelUploadTaskCleanup(sourceRecordId: String) {
        synchronized(transientUploadCleanupJobs) {
            transientUploadCleanupJobs.remove(sourceRecordId)
        }?.cancel()
    }

    private fun cancelAllUploadTaskCleanupJobs() {
        // Cancels every job and then clears the map, so no cancelled job stays referenced.
        synchronized(transientUploadCleanupJobs) {
            transientUploadCleanupJobs.values.toList().forEach(Job::cancel)
            transientUploadCleanupJobs.clear()
        }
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
            parsedCount = result.files.size,
            meta = result.meta,
            readAttempts = result.readAttempts,
            timestampEpochMillis = result.timestampEpochMillis,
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
                    recordId = record.id,
                    updatedAtEpochMs = seenAtEpochMs,
                )
            }

            else -> {
                BluetoothDeviceLogger.command(
                    "hiding undiscovered remote file after confirmed disappearance device=${record.deviceId} file=${record.remoteFileName}",
                    trace,
                )
                repository.markMissingRemoteRecordHidden(
                    recordId = record.id,
                    failureMessage = "Remote file disappeared before local import",
                    updatedAtEpochMs = seenAtEpochMs,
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

    /**
     * The rule of the combined presence flow: a device seen over HTTP within
     * nearbyPresenceTtlMillis, or connected under its Bluetooth file name, is ONLINE; one in the
     * running scan's results or seen nearby within the TTL is NEARBY; any other is OFFLINE.
     */
    private fun buildPresenceState(
        devices: List<DeviceInfo>,
        visibleDevices: List<*>,
        connectedDeviceName: String?,
        nearbySeenAtByDeviceId: Map<String, Long>,
        httpSeenAtByDeviceId: Map<String, Long>,
        now: Long,
    ): Map<String, DevicePresenceState> {
        // Scan results count as nearby only while a scan is running, so a stale list from a
        // finished scan is ignored.
        val nearbyNames = if (bluetoothFileService.connectionState.value == BluetoothFileConnectionState.SCANNING) {
            visibleDevices.filterIsInstance<BluetoothFileVisibleDevice>().map { it.name.uppercase() }.toSet()
        } else {
            emptySet()
        }

        return buildMap {
            devices.forEach { ownedDevice ->
                val expectedName = ownedDevice.expectedBluetoothFileName()
                val connectionLastSeenAt = httpSeenAtByDeviceId[ownedDevice.id]
                val scanLastSeenAt = nearbySeenAtByDeviceId[ownedDevice.id]
                put(
                    ownedDevice.id,
                    when {
                        // Checks run in order, so ONLINE beats NEARBY. A connection seen
                        // within the TTL counts as ONLINE; with a 30000 ms TTL, a timestamp
                        // 30000 ms old still qualifies.
                        connectionLastSeenAt != null && now - connectionLastSeenAt <= nearbyPresenceTtlMillis -> DevicePresenceState.ONLINE
                        // Names are compared uppercased, so a case difference in the connected
                        // name still matches.
                        expectedName != null && expectedName == connectedDeviceName?.uppercase() -> DevicePresenceState.ONLINE
                        expectedName != null && expectedName in nearbyNames -> DevicePresenceState.NEARBY
                        scanLastSeenAt != null && now - scanLastSeenAt <= nearbyPresenceTtlMillis -> DevicePresenceState.NEARBY
                        else -> DevicePresenceState.OFFLINE
                    },
                )
            }
        }
    }

    /*
     * The coordinator's private helper types: a status ranking for
     * transfer order, plus small result records for session passes, discovery scans, remote file-list
     * snapshots, and transfer and delete failures.
     */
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

    // The defaults mean no work was done and the pass may continue.
    private data class FileSessionPassResult(
        val didPerformWork: Boolean = false,
        val shouldContinue: Boolean = true,
    )

    private data class DiscoveryCycleResult(
        val matches: List<OwnedBluetoothMatch>,
        val scanCompleted: Boolean,
    )

    internal data class OwnedBluetoothMatch(
        val ownedDevice: DeviceInfo,
        val bluetoothDevice: BluetoothFileVisibleDevice,
    )

    /**
     * Graded by recordRemoteListSnapshot. AUTHORITATIVE allows removals, cleanup and transfers.
     * SUSPECT_PARTIAL and UNKNOWN only merge a non-empty list. WEAK_EMPTY leaves the records
     * unchanged.
     */
    private enum class RemoteFileListTrust {
        AUTHORITATIVE,
        SUSPECT_PARTIAL,
        WEAK_EMPTY,
        UNKNOWN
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

    /**
     * Durations are in milliseconds, and counts and limits apply per device.
     */
    private companion object {
        const val deviceRefreshIntervalMillis = 300_000L
        const val periodicCycleIntervalMillis = 20_000L
        const val scanWindowMillis = 4_000L
        const val recentVisibleDeviceTtlMillis = 10_000L
        const val remoteListSnapshotHistoryLimit = 3
        const val nearbyPresenceTtlMillis = 30_000L
        const val remoteReadyTimeoutMillis = 4_000L
        const val maxTransfersPerDevicePerCycle = 2
        const val httpFileListLimit = 50
        const val minimumHttpAttemptIntervalMillis = 20_000L
        const val remoteMissingConfirmationThreshold = 2
        const val uploadCompletedRetentionMillis = 1_000L

        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes.
         */
        const val MAX_DOWNLOAD_BYTES = 32 * 1024 * 1024
        private const val TCP_FAILURE_HOLD_MS = 30_000L
        private const val HTTP_UPLOAD_TIMEOUT_FALLBACK_CONCURRENCY = 1
    }
}