/*
 * Lists a device file's stored sync states and maps a raw stored name back to one.
 */
package ai.zalberia.app.device.filesync.domain

enum class DeviceFileSyncStatus {
    PENDING_DISCOVERY,
    QUEUED,
    RECORDING,
    TRANSFERRING,
    PROCESSING,
    WAITING_SYNC,
    WAITING_DEVICE,
    COMPLETED,
    FAILED,
    DELETE_REQUESTED,
    DELETING,
    DELETED,
    IGNORED,
    ;

    companion object {
        /**
         * Exact, case-sensitive name match; null or unknown input yields QUEUED.
         */
        fun fromRaw(raw: String?): DeviceFileSyncStatus =
            entries.firstOrNull { it.name == raw } ?: QUEUED
    }
}
