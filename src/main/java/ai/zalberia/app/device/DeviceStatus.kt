/*
 * Turns raw status text into a fixed set of device statuses.
 */
package ai.zalberia.app.device

enum class DeviceStatus {
    PENDING,
    ACTIVE,
    SUSPENDED,
    REVOKED,
    /** Null or unrecognized token. */
    UNKNOWN,
    ;

    companion object {
        /**
         * Matching ignores case, so "active" gives ACTIVE, while null and any other text fall to
         * UNKNOWN.
         */
        fun from(raw: String?): DeviceStatus =
            when (raw?.uppercase()) {
                "PENDING" -> PENDING
                "ACTIVE" -> ACTIVE
                "SUSPENDED" -> SUSPENDED
                "REVOKED" -> REVOKED
                else -> UNKNOWN
            }
    }
}
