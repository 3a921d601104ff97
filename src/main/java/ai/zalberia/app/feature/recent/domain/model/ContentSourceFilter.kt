package ai.zalberia.app.feature.recent.domain.model

/**
 * Scope for Recent / Library content by where it came from.
 */
enum class ContentSourceFilter {
    /** Both mobile-created and device content. */
    ALL,

    /** Only mobile-created content. */
    MOBILE,

    /** Only device-uploaded content. */
    DEVICE,
}
