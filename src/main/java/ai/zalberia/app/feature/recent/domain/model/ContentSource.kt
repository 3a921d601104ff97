/*
 * Where a content item came from, parsed from an API string.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ContentSource {
    ZALBERIA_DEVICE,
    MOBILE_APP,
    IMPORTED,
    UNKNOWN;

    companion object {
        /**
         * Matching ignores case, and null or any unlisted value becomes UNKNOWN instead of
         * throwing.
         */
        fun fromApi(raw: String?): ContentSource {
            return when (raw?.uppercase()) {
                "MOBILE_APP" -> MOBILE_APP
                "ZALBERIA_DEVICE" -> ZALBERIA_DEVICE
                "IMPORTED" -> IMPORTED
                else -> UNKNOWN
            }
        }
    }
}
