/*
 * Holds the home screen's quick-access view of the user's devices: the device list, the selected
 * device, and that device's battery, presence and Bluetooth notice. Two collectors start in init.
 * One recomputes the selected device's battery, presence and notice whenever snapshots, presence,
 * the Bluetooth availability notice or the selection changes. The other forces a refresh when
 * Bluetooth becomes available again. loadDevices fetches the list, restores or picks a selection,
 * and forces a refresh. refreshSelectedDevice loads the cached snapshot and, when allowed,
 * refreshes it live before asking the sync coordinator to refresh.
 */
package ai.zalberia.app.ui.tabs

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.ble.shouldSuppressUserFacingBluetoothError
import ai.zalberia.app.device.filesync.domain.DevicePresenceState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class HomeDeviceQuickAccessViewModel : ViewModel() {
    private val deviceApiService = AppGraph.deviceApiService
    private val snapshotStore = AppGraph.deviceSnapshotStore
    private val bluetoothFileService = AppGraph.bluetoothFileService
    private val deviceFileSyncCoordinator = AppGraph.deviceFileSyncCoordinator
    private val selectedDeviceStore = AppGraph.homeSelectedDeviceStore

    private val _uiState = MutableStateFlow(HomeDeviceQuickAccessUiState())
    val uiState: StateFlow<HomeDeviceQuickAccessUiState> = _uiState.asStateFlow()

    /**
     * Only applies when force is false. For example, with the last refresh at 100_000 ms and now
     * at 115_000 ms, the 15_000 ms gap is below the cooldown, so the live refresh is skipped.
     */
    private val snapshotRefreshCooldownMillis = 20_000L
    /**
     * Time of the last successful snapshot refresh per device id. It is written from IO
     * coroutines, so it uses a concurrent map.
     */
    private val lastSnapshotRefreshAtByDeviceId = ConcurrentHashMap<String, Long>()

    init {
        viewModelScope.launch {
            // The selection flow is only a trigger; its value is ignored here and re-read from the
            // state, with distinctUntilChanged keeping unrelated state updates from re-running
            // this.
            combine(
                snapshotStore.snapshotsByDeviceId,
                deviceFileSyncCoordinator.presenceByDeviceId,
                bluetoothFileService.availabilityNotice,
                _uiState.map { it.selectedDevice }.distinctUntilChanged(),
            ) { snapshots, presenceByDeviceId, availabilityNotice, _ ->
                Triple(snapshots, presenceByDeviceId, availabilityNotice)
            }.collectLatest { (snapshots, presenceByDeviceId, availabilityNotice) ->
                val selectedDevice = _uiState.value.selectedDevice
                // With no selection, battery and notice become null and presence falls back to
                // OFFLINE.
                updateState { current ->
                    current.copy(
                        battery = selectedDevice?.let { device -> snapshots[device.id]?.runtimeState?.battery },
                        presence = selectedDevice?.let { device -> presenceByDeviceId[device.id] } ?: DevicePresenceState.OFFLINE,
                        bluetoothNotice = if (selectedDevice != null) availabilityNotice else null,
                    )
                }
            }
        }

        // Refresh the selected device once Bluetooth becomes available again.
        viewModelScope.launch {
            // Seeded with the current value so the first collected value is not mistaken for a
            // transition.
            var lastNotice = bluetoothFileService.availabilityNotice.value
            bluetoothFileService.availabilityNotice.collectLatest { notice ->
                val transitionedToReady = lastNotice != null && notice == null
                lastNotice = notice
                if (!transitionedToReady || _uiState.value.selectedDevice == null) return@collectLatest
                refreshSelectedDevice("home_quick_access_bluetooth_ready", force = true)
            }
        }
    }

    fun loadDevices() {
        // Returns while an earlier load has already set isLoading.
        if (_uiState.value.isLoading) return
        viewModelScope.launch {
            bluetoothFileService.refreshAvailabilityNotice()
            updateState { it.copy(isLoading = true) }
            deviceApiService.fetchDevices()
                .onSuccess { devices ->
                    deviceFileSyncCoordinator.bindKnownDevices(devices)
                    val selected = resolveSelectedDevice(devices)
                    // The cached snapshot is loaded before the state holds the selection, so the
                    // combined collector may still see the previous device when it emits; it emits
                    // again once the selection changes.
                    selected?.let { snapshotStore.loadCachedSnapshot(it.id) }
                    updateState {
                        it.copy(
                            devices = devices,
                            selectedDevice = selected,
                            isLoading = false,
                        )
                    }
                    // The coordinator refresh happens on both paths, because refreshSelectedDevice
                    // triggers it at its end.
                    if (selected != null) {
                        refreshSelectedDevice("home_quick_access_load_devices", force = true)
                    } else {
                        deviceFileSyncCoordinator.triggerRefresh("home_quick_access_load_devices")
                    }
                }
                .onFailure {
                    // On failure, the previous devices and selection are kept.
                    updateState { it.copy(isLoading = false) }
                }
        }
    }

    fun selectDevice(device: DeviceInfo) {
        // Persisted first so a later loadDevices restores this device through
        // resolveSelectedDevice.
        selectedDeviceStore.saveSelectedDeviceId(device.id)
        snapshotStore.loadCachedSnapshot(device.id)
        updateState {
            it.copy(
                selectedDevice = device,
            )
        }
        refreshSelectedDevice("home_quick_access_select_device", force = true)
    }

    fun refreshSelectedDevice(
        owner: String = "home_quick_access_refresh",
        force: Boolean = true,
    ) {
        // With no selection, nothing runs, not even the coordinator refresh.
        val device = _uiState.value.selectedDevice ?: return
        viewModelScope.launch(Dispatchers.IO) {
            bluetoothFileService.refreshAvailabilityNotice()
            snapshotStore.loadCachedSnapshot(device.id)
            val now = System.currentTimeMillis()
            val lastRefreshAt = lastSnapshotRefreshAtByDeviceId[device.id] ?: 0L
            val shouldRefreshSnapshot = force || now - lastRefreshAt >= snapshotRefreshCooldownMillis
            // A live refresh needs both an elapsed cooldown (or force) and no Bluetooth notice.
            // Otherwise only the cached snapshot and the coordinator refresh run.
            if (shouldRefreshSnapshot && bluetoothFileService.availabilityNotice.value == null) {
                // Success records the time, which starts the cooldown. A failure that is not
                // suppressed clears the time, so the next unforced call refreshes at once. A
                // suppressed failure keeps the old time.
                runCatching {
                    snapshotStore.refreshSnapshot(device, owner)
                }.onSuccess {
                    lastSnapshotRefreshAtByDeviceId[device.id] = System.currentTimeMillis()
                }.onFailure { throwable ->
                    if (!throwable.shouldSuppressUserFacingBluetoothError) {
                        lastSnapshotRefreshAtByDeviceId.remove(device.id)
                    }
                }
            }
            deviceFileSyncCoordinator.triggerRefresh(owner)
        }
    }

    /**
     * Given devices [A, B], a stored id of B returns B. A stored id that is missing from the list
     * returns A and saves A's id. An empty list clears the stored id.
     */
    private fun resolveSelectedDevice(devices: List<DeviceInfo>): DeviceInfo? {
        if (devices.isEmpty()) {
            selectedDeviceStore.clearSelectedDeviceId()
            return null
        }
        val storedSelectionId = selectedDeviceStore.selectedDeviceId()
        val selected = devices.firstOrNull { it.id == storedSelectionId } ?: devices.first()
        selectedDeviceStore.saveSelectedDeviceId(selected.id)
        return selected
    }

    /**
     * The reducer always receives the latest state and its result replaces the whole state.
     */
    private fun updateState(reducer: (HomeDeviceQuickAccessUiState) -> HomeDeviceQuickAccessUiState) {
        _uiState.value = reducer(_uiState.value)
    }
}
