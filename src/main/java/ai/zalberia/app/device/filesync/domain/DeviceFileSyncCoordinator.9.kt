/*
 * Matches a user's owned devices against nearby Bluetooth file-service devices, trying the
 * cheapest source first: an existing connection, then recent sightings, then a fresh timed scan.
 * Owned and visible devices are paired by name through matchesBluetoothFileName. Matched devices
 * are recorded with markNearbySeen, and when there are several they are ordered by their count of
 * pending sync records. The deliveredVisibilityLookup flag in the result is false only when no
 * scan could run, either because a connection was in progress or held, or because the scan failed
 * to start.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.ble.BluetoothFileServiceException
import ai.zalberia.app.device.filesync.ble.BluetoothFileVisibleDevice
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * scanWindowMillis is how long a fresh scan runs before its results are read.
 * recentVisibleDeviceTtlMillis bounds how old a sighting may be and still count, both for reuse
 * and after a scan.
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val logicalClockRepository: LogicalClockRepository,
    private val bluetoothFileService: BluetoothFileService,
    private val ownedDevicesLoader: suspend (String) -> List<ai.zalberia.app.device.DeviceInfo>,
    private val scanWindowMillis: Long = 3500L,
    private val searchAttemptTimeoutMillis: Long = 5_000L,
    private val recentVisibleDeviceTtlMillis: Long = 15_000L
) {

    private suspend fun discoverOwnedBluetoothDevices(
        userId: String,
        ownedDevices: List<ai.zalberia.app.device.DeviceInfo>
    ): DiscoveryCycleResult {
        // takeLast(8) uses the whole userId when it is shorter than eight characters.
        val discoveryTrace = BluetoothDeviceTraceContext(
            traceId = "discovery_${userId.takeLast(8)}",
            serviceName = "device_file_sync",
            operation = "discover_devices"
        )
        // An owned device that is already connected is reused without scanning.
        val connectedSnapshotName = bluetoothFileService.connectedDeviceName.value
        if (!connectedSnapshotName.isNullOrBlank()) {
            val connectedOwnedDevice = ownedDevices.firstOrNull { ownedDevice ->
                matchesBluetoothFileName(ownedDevice, connectedSnapshotName)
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
                                visibleDevice = device
                            )
                        }
                    ),
                    deliveredVisibilityLookup = true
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
                .firstOrNull { visibleDevice -> matchesBluetoothFileName(ownedDevice, visibleDevice.name) }
                ?.let { visibleDevice -> OwnedBluetoothMatch(ownedDevice = ownedDevice, visibleDevice = visibleDevice) }
        }
        if (recentMatches.isNotEmpty()) {
            markNearbySeen(recentMatches.map { match -> match.ownedDevice.id })
            BluetoothDeviceLogger.command(
                message = "discovery reused recent scan visibleCount=${recentDevices.size} matchCount=${recentMatches.size}",
                trace = discoveryTrace
            )
            return DiscoveryCycleResult(
                matches = prioritizeMatches(userId, recentMatches),
                deliveredVisibilityLookup = true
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
                bluetoothFileService.startScan(trace = discoveryTrace)
            } catch (error: BluetoothFileServiceException) {
                BluetoothDeviceLogger.session(
                    message = "discovery scan start failed error=${error.message ?: error::class.java.simpleName}",
                    trace = discoveryTrace
                )
                return DiscoveryCycleResult(matches = emptyList(), deliveredVisibilityLookup = false)
            }
            // The scan is left running for the whole window so sightings can collect before the
            // snapshot below is read.
            delay(scanWindowMillis)
        } else {
            BluetoothDeviceLogger.session(
                message = "discovery skipped bluetoothState=${connectionState.name.lowercase(Locale.US)} connectedName=${connectedSnapshotName ?: "null"}",
                trace = discoveryTrace
            )
            return DiscoveryCycleResult(matches = emptyList(), deliveredVisibilityLookup = false)
        }
        // The snapshot is read before the scan stops. Because of the age limit it can also include
        // sightings from before this scan.
        val visibleDevices = bluetoothFileService.visibleDevicesSnapshot(
            maxAgeMillis = recentVisibleDeviceTtlMillis
        )
        bluetoothFileService.stopScan(trace = discoveryTrace)

        val matches = ownedDevices.mapNotNull { ownedDevice ->
            visibleDevices
                .firstOrNull { visibleDevice -> matchesBluetoothFileName(ownedDevice, visibleDevice.name) }
                ?.let { visibleDevice -> OwnedBluetoothMatch(ownedDevice = ownedDevice, visibleDevice = visibleDevice) }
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
            deliveredVisibilityLookup = true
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
            .filter { record -> record.isVisibleToUser() && !record.isFinalState() }
            .groupingBy { record -> record.deviceId }
            .eachCount()
    }
}
