/*
 * Lists the dispositions a sync record can have. fromRaw matches the exact constant name and falls
 * back to ACTIVE for null or unknown text.
 */
package ai.zalberia.app.device.filesync.domain

enum class DeviceFileSyncDisposition {
    ACTIVE,
    IGNORED,
    DELETE_REQUESTED,
    HIDDEN;

    companion object {
        fun fromRaw(raw: String?): DeviceFileSyncDisposition {
            return entries.firstOrNull { it.name == raw } ?: ACTIVE
        }
    }
}
