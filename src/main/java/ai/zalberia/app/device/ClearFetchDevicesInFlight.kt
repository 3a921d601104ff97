package ai.zalberia.app.device

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

/**
 * Clears [DeviceApiService.fetchDevicesInFlight] under [DeviceApiService.fetchDevicesMutex]
 * when [deferred] is the current in-flight deferred.
 */
private suspend fun clearFetchDevicesInFlight(
    service: DeviceApiService,
    deferred: Deferred<Result<List<DeviceInfo>>>
) {
    // Read and write under the same mutex that guards assignment.
    service.fetchDevicesMutex.withLock {
        // Only the caller whose deferred is still current clears it, so a newer request started
        // meanwhile keeps its in-flight entry.
        if (service.fetchDevicesInFlight == deferred) {
            service.fetchDevicesInFlight = null
        }
    }
}
