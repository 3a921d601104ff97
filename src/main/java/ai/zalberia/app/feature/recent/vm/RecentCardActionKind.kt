package ai.zalberia.app.feature.recent.vm

/**
 * Kinds of action a recent card can trigger.
 */
internal enum class RecentCardActionKind {
    PROCESS,
    RETRY_UPLOAD,
    DELETE
}
