/*
 * Merges one fixed device's stored records, sync summary and coordinator presence into a single
 * StateFlow for the screen, and passes record actions to the repository. Repository and
 * coordinator are shared instances taken from AppGraph, and a delete request is followed by a
 * coordinator refresh.
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceFilesViewModel(
    application: Application,
    initialDevice: DeviceInfo,
) : AndroidViewModel(application) {

    private val repository = AppGraph.deviceFileSyncRepository
    private val coordinator = AppGraph.deviceFileSyncCoordinator

    init {
        // Runs before uiState is built, because init blocks and property initializers execute in
        // declaration order, so the device is bound before its presence flow is requested.
        coordinator.bindKnownDevices(listOf(initialDevice))
    }

    /**
     * Emits only after each of the three flows has emitted once; until then subscribers see the
     * initial state, with an empty summary and offline presence. Upstream collection stops five
     * seconds after the last subscriber leaves, so short gaps keep it running.
     */
    val uiState: StateFlow<DeviceFilesUiState> = combine(
        repository.observeDeviceRecords(initialDevice.id),
        repository.observeDeviceSummary(initialDevice.id, initialDevice.displayName),
        coordinator.presence(initialDevice.id),
    ) { records, summary, presence ->
        DeviceFilesUiState(
            device = initialDevice,
            presence = presence,
            summary = summary,
            records = records,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DeviceFilesUiState(
            device = initialDevice,
            summary = DeviceFileSyncDeviceSummary.empty(initialDevice.id, initialDevice.displayName),
        ),
    )

    fun ignoreRecord(recordId: String) {
        viewModelScope.launch {
            repository.markIgnored(recordId)
        }
    }

    fun requestDelete(recordId: String) {
        viewModelScope.launch {
            repository.requestDelete(recordId)
            // Runs in the same coroutine, so the refresh is triggered only after requestDelete
            // completes without throwing.
            coordinator.triggerRefresh("device_files_delete_request")
        }
    }
}
