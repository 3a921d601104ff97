/*
 * Narrows the shared presence-map flow to one device's state, emitting once for each upstream map
 * through DevicePresenceMapCollector.
 */
package ai.zalberia.app.device.filesync.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DevicePresenceFlow(
    private val flow: Flow<Map<String, DevicePresenceState>>,
    private val deviceId: String,
) : Flow<DevicePresenceState> {
    override suspend fun collect(collector: FlowCollector<DevicePresenceState>) {
        flow.collect(DevicePresenceMapCollector<DevicePresenceState>(collector, deviceId))
    }
}
