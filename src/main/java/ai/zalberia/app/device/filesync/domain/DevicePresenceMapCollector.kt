/*
 * Forwards one device's entry from each emitted presence map, and reports OFFLINE when the map has
 * no entry for that id.
 */
package ai.zalberia.app.device.filesync.domain

import kotlinx.coroutines.flow.FlowCollector

internal class DevicePresenceMapCollector<T>(
    private val collector: FlowCollector<DevicePresenceState>,
    private val deviceId: String,
) : FlowCollector<Map<String, DevicePresenceState>> {
    override suspend fun emit(value: Map<String, DevicePresenceState>) {
        collector.emit(value[deviceId] ?: DevicePresenceState.OFFLINE)
    }
}
