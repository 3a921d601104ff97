/*
 * Lists the failure kinds a sync record can carry.
 */
package ai.zalberia.app.device.filesync.domain

enum class DeviceFileSyncFailureKind {
    NONE,
    REMOTE_FILE_EMPTY,
    INVALID_AUDIO,
    REMOTE_FILE_LOCKED,
    REMOTE_FILE_CHANGED,
    REMOTE_FILE_NOT_FOUND,
    TRANSPORT,
    LOCAL_FILE_MISSING,
    ENHANCEMENT,
    UNKNOWN;

    companion object {
        fun fromRaw(raw: String?): DeviceFileSyncFailureKind {
            // Matching is exact and case-sensitive, so null, "transport" or any unknown text all
            // yield NONE.
            return entries.firstOrNull { it.name == raw } ?: NONE
        }
    }
}
