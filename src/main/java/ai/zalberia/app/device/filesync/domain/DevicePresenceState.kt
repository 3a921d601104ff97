/*
 * Names the three presence states a device can be in and maps each to a display label from the
 * app's string resources through the shared AppGraph context.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph

enum class DevicePresenceState {
    ONLINE,
    NEARBY,
    OFFLINE;

    companion object {
        /**
         * The state of a device the presence map holds no entry for.
         */
        fun offline(deviceId: String): DevicePresenceState = OFFLINE
    }

    /**
     * Looked up from resources on every read rather than stored.
     */
    val label: String
        get() = when (this) {
            ONLINE -> AppGraph.context.getString(R.string.device_presence_online)
            NEARBY -> AppGraph.context.getString(R.string.device_presence_nearby)
            OFFLINE -> AppGraph.context.getString(R.string.device_presence_offline)
        }
}
