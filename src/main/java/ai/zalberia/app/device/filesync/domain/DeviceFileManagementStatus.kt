/*
 * States a device file can be shown in, each with a localized label. The label is read from app
 * string resources through AppGraph.context on every access.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph

enum class DeviceFileManagementStatus {
    WAITING,
    RECORDING,
    TRANSFERRING,
    PROCESSING,
    WAITING_SYNC,
    WAITING_DEVICE,
    COMPLETED,
    ISSUE,
    DELETING,
    DELETED,
    IGNORED;

    /**
     * The when has no else branch, so adding a constant fails to compile until it gets a label
     * here.
     */
    val label: String
        get() = when (this) {
            WAITING -> AppGraph.context.getString(R.string.device_files_status_waiting)
            RECORDING -> AppGraph.context.getString(R.string.device_files_status_recording)
            // TRANSFERRING uses the syncing string and WAITING_SYNC the waiting-upload string, so
            // constant names and resource keys differ.
            TRANSFERRING -> AppGraph.context.getString(R.string.device_files_status_syncing)
            PROCESSING -> AppGraph.context.getString(R.string.device_files_status_processing)
            WAITING_SYNC -> AppGraph.context.getString(R.string.device_files_status_waiting_upload)
            WAITING_DEVICE -> AppGraph.context.getString(R.string.device_files_status_waiting_device)
            COMPLETED -> AppGraph.context.getString(R.string.device_files_status_completed)
            ISSUE -> AppGraph.context.getString(R.string.device_files_status_issue)
            DELETING -> AppGraph.context.getString(R.string.device_files_status_deleting)
            DELETED -> AppGraph.context.getString(R.string.device_files_status_deleted)
            IGNORED -> AppGraph.context.getString(R.string.device_files_status_ignored)
        }
}
