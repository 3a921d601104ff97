/*
 * Lists the stages of a device's sync progress. Each stage maps to a localized label and to a sort
 * priority that differs from the declaration order.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph

enum class DeviceFileSyncProgressStage {
    WAITING,
    TRANSFERRING,
    PROCESSING,
    WAITING_SYNC,
    WAITING_DEVICE,
    ISSUE;

    val label: String
        get() = when (this) {
            WAITING -> AppGraph.context.getString(R.string.device_files_status_waiting)
            TRANSFERRING -> AppGraph.context.getString(R.string.device_files_status_syncing)
            PROCESSING -> AppGraph.context.getString(R.string.device_files_status_processing)
            WAITING_SYNC -> AppGraph.context.getString(R.string.device_files_status_waiting_upload)
            WAITING_DEVICE -> AppGraph.context.getString(R.string.device_files_status_waiting_device)
            ISSUE -> AppGraph.context.getString(R.string.device_files_stage_needs_attention)
        }

    /**
     * Lower values sort first. TRANSFERRING is 0 and WAITING is 4, so active transfers lead, idle
     * waiting comes after the other waits, and ISSUE sorts last at 5.
     */
    val sortPriority: Int
        get() = when (this) {
            TRANSFERRING -> 0
            PROCESSING -> 1
            WAITING_SYNC -> 2
            WAITING_DEVICE -> 3
            WAITING -> 4
            ISSUE -> 5
        }
}
