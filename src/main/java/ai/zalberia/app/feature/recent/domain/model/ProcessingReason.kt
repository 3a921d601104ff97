/*
 * Lists processing reasons and parses API strings into them, ignoring case.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ProcessingReason {
    QUOTA_EXCEEDED,
    NO_USABLE_OUTPUT,
    ;

    companion object {
        /**
         * Returns null rather than a default for missing or unrecognised reasons.
         */
        fun fromApi(raw: String?): ProcessingReason? = when (raw?.uppercase()) {
            "QUOTA_EXCEEDED" -> QUOTA_EXCEEDED
            "NO_USABLE_OUTPUT" -> NO_USABLE_OUTPUT
            else -> null
        }
    }
}
