/*
 * Keeps a cached list of the user's devices and tries file sync with each reachable one over HTTP.
 * DeviceSyncUiState holds the phase and text for the sync screen. The coordinator fetches owned
 * devices through deviceApiService and reuses them for 15 seconds. It then tries each active
 * device's HTTP endpoints in turn and reports which devices answered. All state sits in fields on
 * the instance, with no locking shown.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceApiService
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceStatus
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.http.DeviceHttpDiscoveryService
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint
import kotlinx.coroutines.flow.MutableStateFlow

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

class DeviceFileSyncCoordinator(
    private val deviceApiService: DeviceApiService,
    private val deviceSyncApi: DeviceSyncApiService,
    private val httpDiscoveryService: DeviceHttpDiscoveryService,
    private val userRepository: UserRepository,
    private val sessionStore: SessionStore,
    private val fileRoleRepository: FileRoleRepository,
) {
    private val deviceRefreshIntervalMillis = 15_000L
    private val httpSyncCooldownMillis = 15_000L
    private val ownedDevices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    private val lastHttpAttemptAtByDeviceId = mutableMapOf<String, Long>()
    private var lastDeviceRefreshAtEpochMs: Long? = null
    private val hintedDevices = MutableStateFlow<Map<String, DeviceInfo>>(emptyMap())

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
        reason: String,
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

    companion object {
        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes.
         */
        const val MAX_DOWNLOAD_BYTES = 32 * 1024 * 1024
        private const val TCP_FAILURE_HOLD_MS = 30_000L
        private const val HTTP_UPLOAD_TIMEOUT_FALLBACK_CONCURRENCY = 1
    }
}
