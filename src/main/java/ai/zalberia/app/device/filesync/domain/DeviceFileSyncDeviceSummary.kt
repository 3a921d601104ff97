/*
 * Holds one device's counts of active, issue, completed and tracked sync records plus its latest
 * status, and empty() builds a summary with every count at zero.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph

data class DeviceFileSyncDeviceSummary(
    val deviceId: String,
    val deviceName: String,
    val activeCount: Int,
    val issueCount: Int,
    val completedCount: Int,
    val trackedCount: Int,
    val latestStatus: DeviceFileManagementStatus?
) {
    companion object {
        /**
         * A null deviceName falls back to the app's generic device label from string resources,
         * and latestStatus stays null.
         */
        fun empty(deviceId: String, deviceName: String?): DeviceFileSyncDeviceSummary {
            return DeviceFileSyncDeviceSummary(
                deviceId = deviceId,
                deviceName = deviceName ?: AppGraph.context.getString(R.string.common_zalberia_device),
                activeCount = 0,
                issueCount = 0,
                completedCount = 0,
                trackedCount = 0,
                latestStatus = null
            )
        }
    }
}
