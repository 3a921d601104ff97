/*
 * Combines six upstream flows into a map of presence per device, recomputed whenever any input
 * emits. Each owned device is rated ONLINE, NEARBY or OFFLINE from recent connection timestamps,
 * the connected name, current scan results and recent scan timestamps. The coordinator supplies
 * the scan state and the freshness window.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState
import ai.zalberia.app.device.filesync.ble.BluetoothFileVisibleDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DevicePresenceCombinedFlow(
    private val flows: Array<Flow<Any?>>,
    private val coordinator: DeviceFileSyncCoordinator,
) : Flow<Map<String, DevicePresenceState>> {
    override suspend fun collect(collector: FlowCollector<Map<String, DevicePresenceState>>) {
        // Inputs are read by position: 0 owned devices, 1 scan results, 2 connected name, 3 scan
        // timestamps, 4 connection timestamps, 5 current time. Any other order breaks the casts.
        kotlinx.coroutines.flow.combine(*flows) { values ->
            @Suppress("UNCHECKED_CAST")
            val ownedDevices = values[0] as List<DeviceInfo>
            @Suppress("UNCHECKED_CAST")
            val scanResults = values[1] as List<BluetoothFileVisibleDevice>
            val connectedName = values[2] as? String
            @Suppress("UNCHECKED_CAST")
            val connectionSeen = values[4] as Map<String, Long>
            @Suppress("UNCHECKED_CAST")
            val scanSeen = values[3] as Map<String, Long>
            val now = values[5] as Long

            // Scan results count toward nearby names only while the service is scanning; otherwise
            // no name matches and only the timestamps decide.
            val nearbyNames = if (coordinator.bluetoothFileService.connectionState.value == BluetoothFileConnectionState.SCANNING) {
                scanResults.map { it.name.uppercase() }.toSet()
            } else {
                emptySet()
            }

            buildMap {
                ownedDevices.forEach { ownedDevice ->
                    val expectedName = expectedBluetoothFileName(ownedDevice)
                    val connectionLastSeenAt = connectionSeen[ownedDevice.id]
                    val scanLastSeenAt = scanSeen[ownedDevice.id]
                    put(
                        ownedDevice.id,
                        when {
                            // Checks run in priority order and the first match wins. With now at
                            // 10000 and a connection seen at 9000, the 1000 ms gap gives ONLINE if
                            // it is within the TTL.
                            connectionLastSeenAt != null && now - connectionLastSeenAt <= coordinator.nearbyPresenceTtlMillis -> DevicePresenceState.ONLINE
                            expectedName != null && expectedName == connectedName?.uppercase() -> DevicePresenceState.ONLINE
                            expectedName != null && expectedName in nearbyNames -> DevicePresenceState.NEARBY
                            scanLastSeenAt != null && now - scanLastSeenAt <= coordinator.nearbyPresenceTtlMillis -> DevicePresenceState.NEARBY
                            else -> DevicePresenceState.OFFLINE
                        },
                    )
                }
            }
        }.collect(collector)
    }
}
