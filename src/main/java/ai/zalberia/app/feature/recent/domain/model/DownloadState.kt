/*
 * Parses raw strings into these states, ignoring case.
 */
package ai.zalberia.app.feature.recent.domain.model

/**
 * State of the on-device copy of a file.
 */
enum class DownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED,
    ;

    companion object {
        /**
         * Null or unknown input maps to NOT_DOWNLOADED. The string "NOT_DOWNLOADED" also reaches
         * it through else, so it needs no branch of its own.
         */
        fun fromRaw(raw: String?): DownloadState = when (raw?.uppercase()) {
            "DOWNLOADING" -> DOWNLOADING
            "DOWNLOADED" -> DOWNLOADED
            "FAILED" -> FAILED
            else -> NOT_DOWNLOADED
        }
    }
}
