package ai.zalberia.app.device

/**
 * Ownership of a device as reported for the current user; any value the parser does not recognize
 * becomes UNKNOWN rather than failing.
 */
enum class DeviceOwnershipStatus {
    OWNED,
    OTHER_USER,
    UNBOUND,
    UNKNOWN;

    companion object {
        /** Case-insensitive parse; null or unrecognized values map to [UNKNOWN]. */
        fun from(raw: String?): DeviceOwnershipStatus = when (raw?.uppercase()) {
            "OWNED" -> OWNED
            "OTHER_USER" -> OTHER_USER
            "UNBOUND" -> UNBOUND
            else -> UNKNOWN
        }
    }
}
