/*
 * Classifies content by kind and parses API strings into these values.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ContentType {
    TEXT,
    AUDIO,
    IMAGE,
    UNKNOWN;

    companion object {
        /**
         * Matching ignores case, and null or unrecognised input such as "video" yields UNKNOWN.
         */
        fun fromApi(raw: String?): ContentType =
            when (raw?.uppercase()) {
                "TEXT" -> TEXT
                "AUDIO" -> AUDIO
                "IMAGE" -> IMAGE
                else -> UNKNOWN
            }
    }
}
