/*
 * Backs a device detail screen with one StateFlow that merges live presence, a file-sync summary
 * and the device's runtime snapshot. Construction binds the device to the sync coordinator, starts
 * two collectors that feed presence and summary into the state, and seeds the runtime state from a
 * cached snapshot. loadDeviceState refreshes that snapshot on the IO dispatcher behind a cooldown
 * and a mutex, while renameDevice sends a name change through the API. Every write to the state
 * goes through updateState.
 */
package ai.zalberia.app.device

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.filesync.ble.shouldSuppressUserFacingBluetoothError
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DeviceDetailViewModel(
    initialDevice: DeviceInfo,
    private val api: DeviceApiService = DeviceApiService { AppGraph.tokenProvider.getToken() }
) : ViewModel() {

    companion object {
        /**
         * Minimum gap between the starts of two non-forced refreshes: a refresh last started at
         * 100_000 ms and called again at 105_000 ms gives 5_000 < 10_000, so the call is skipped.
         */
        private const val SNAPSHOT_REFRESH_COOLDOWN_MILLIS = 10_000L
    }

    private val _uiState = MutableStateFlow(
        DeviceDetailUiState(
            device = initialDevice,
            summary = DeviceFileSyncDeviceSummary.empty(
                deviceId = initialDevice.id,
                deviceName = initialDevice.displayName
            )
        )
    )
    val uiState: StateFlow<DeviceDetailUiState> = _uiState.asStateFlow()
    private val snapshotStore = AppGraph.deviceSnapshotStore
    private val snapshotRefreshMutex = Mutex()
    // Zero lets the first call pass the cooldown, since now minus zero is far above the limit.
    private var lastSnapshotRefreshStartedAtMillis: Long = 0L

    init {
        // Registers the device with the coordinator before its presence flow is collected.
        AppGraph.deviceFileSyncCoordinator.bindKnownDevices(listOf(initialDevice))
        viewModelScope.launch {
            AppGraph.deviceFileSyncCoordinator.presence(initialDevice.id).collectLatest { presence ->
                updateState { it.copy(presence = presence) }
            }
        }
        viewModelScope.launch {
            AppGraph.deviceFileSyncRepository
                .observeDeviceSummary(initialDevice.id, initialDevice.displayName)
                .collectLatest { summary ->
                    updateState { it.copy(summary = summary) }
                }
        }
        // Loads the cache first so the synchronous read below can show runtime state before any
        // network refresh.
        snapshotStore.loadCachedSnapshot(initialDevice.id)
        snapshotStore.snapshot(initialDevice.id)?.let { snapshot ->
            updateState { it.copy(runtimeState = snapshot.runtimeState) }
        }
    }

    fun loadDeviceState(force: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            if (!force && now - lastSnapshotRefreshStartedAtMillis < SNAPSHOT_REFRESH_COOLDOWN_MILLIS) {
                return@launch
            }
            // tryLock does not wait, so a call made while a refresh runs returns at once instead
            // of queueing; force skips only the cooldown, not this check.
            if (!snapshotRefreshMutex.tryLock()) {
                return@launch
            }

            // The timestamp is set only after the lock is taken, so skipped calls never extend the
            // cooldown.
            lastSnapshotRefreshStartedAtMillis = now
            AppGraph.bluetoothFileService.refreshAvailabilityNotice()
            updateState { it.copy(isRefreshing = true, errorMessage = null) }
            snapshotStore.loadCachedSnapshot(uiState.value.device.id)
            snapshotStore.snapshot(uiState.value.device.id)?.let { snapshot ->
                updateState { it.copy(runtimeState = snapshot.runtimeState) }
            }

            // The finally block releases the lock even if a success or failure handler throws, so
            // later refreshes are not blocked for good.
            try {
                runCatching { snapshotStore.refreshSnapshot(uiState.value.device, "device_detail") }
                    .onSuccess { snapshot ->
                        updateState {
                            it.copy(
                                runtimeState = snapshot.runtimeState,
                                isRefreshing = false,
                                errorMessage = null
                            )
                        }
                    }
                    .onFailure { error ->
                        // Drop the cooldown so a real failure can be retried right away
                        if (!error.shouldSuppressUserFacingBluetoothError) {
                            // Suppressed errors keep the timestamp, so a non-forced retry stays
                            // blocked for the rest of the cooldown.
                            lastSnapshotRefreshStartedAtMillis = 0L
                        }
                        updateState {
                            it.copy(
                                isRefreshing = false,
                                errorMessage = if (error.shouldSuppressUserFacingBluetoothError) {
                                    // Suppressed Bluetooth errors clear the message rather than
                                    // showing one.
                                    null
                                } else {
                                    error.message ?: "Failed to load device state"
                                }
                            )
                        }
                    }
            } finally {
                snapshotRefreshMutex.unlock()
            }
        }
    }

    fun refresh() {
        // Skips the cooldown, but is still dropped while another refresh holds the mutex.
        loadDeviceState(force = true)
    }

    fun renameDevice(newName: String) {
        val trimmedName = newName.trim()
        // A blank or whitespace-only name fails here without a network call and leaves isRenaming
        // unchanged.
        if (trimmedName.isEmpty()) {
            updateState { it.copy(errorMessage = "Device name cannot be empty") }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            updateState { it.copy(isRenaming = true, errorMessage = null) }
            val deviceId = uiState.value.device.id
            // On success the name returned by the API is stored, not trimmedName.
            api.updateDeviceName(deviceId, trimmedName)
                .onSuccess { updatedName ->
                    updateState {
                        it.copy(
                            device = it.device.copy(displayName = updatedName),
                            isRenaming = false
                        )
                    }
                }
                .onFailure { error ->
                    updateState {
                        it.copy(
                            isRenaming = false,
                            errorMessage = error.message ?: "Failed to rename device"
                        )
                    }
                }
        }
    }

    private fun updateState(transform: (DeviceDetailUiState) -> DeviceDetailUiState) {
        // update retries its compare-and-set until it succeeds, so writes from the IO coroutines
        // and the collectors do not overwrite each other's fields; the transform may run more than
        // once.
        _uiState.update(transform)
    }
}
