/*
 * Enumerates processing stages and parses API strings into them, ignoring case.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ProcessingStage {
    AUDIO_ENHANCEMENT,
    TRANSCRIPTION,
    ENRICHMENT,
    INDEXING,
    READY,
    ;

    companion object {
        /**
         * There is no UNKNOWN entry, so null or unmatched input such as "queued" returns null, and
         * callers must handle its absence.
         */
        fun fromApi(raw: String?): ProcessingStage? = when (raw?.uppercase()) {
            "AUDIO_ENHANCEMENT" -> AUDIO_ENHANCEMENT
            "TRANSCRIPTION" -> TRANSCRIPTION
            "ENRICHMENT" -> ENRICHMENT
            "INDEXING" -> INDEXING
            "READY" -> READY
            else -> null
        }
    }
}
