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
import ai.zalberia.app.device.bluetooth.BluetoothDeviceSessionCoordinator
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.data.DeviceAudioProcessingTaskRepository
import ai.zalberia.app.device.filesync.data.DeviceFileDownloadRecoveryStore
import ai.zalberia.app.device.filesync.data.DeviceFileImportService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpDiscoveryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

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
        devicesById.values.sortedBy(DeviceInfo::name)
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
    private val consecutiveAuthoritativeMissingCountsByDeviceId =
        mutableMapOf<String, MutableMap<String, Int>>()
    private val transientUploadCleanupJobs = mutableMapOf<String, Job>()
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
            bluetoothFileService.disconnect()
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
    }
}
