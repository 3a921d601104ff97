/*
 * Enumerates processing statuses and parses API strings into them, ignoring case.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ProcessingStatus {
    PENDING,
    PROCESSING,
    BLOCKED,
    COMPLETED,
    FAILED,
    UNKNOWN;

    companion object {
        /**
         * "completed" uppercases to COMPLETED, while null or unmatched text such as "done" falls
         * through to UNKNOWN.
         */
        fun fromApi(raw: String?): ProcessingStatus =
            when (raw?.uppercase()) {
                "PENDING" -> PENDING
                "PROCESSING" -> PROCESSING
                "BLOCKED" -> BLOCKED
                "COMPLETED" -> COMPLETED
                "FAILED" -> FAILED
                else -> UNKNOWN
            }
    }
}
