package ai.zalberia.app.core.sync

/**
 * One queued sync run of ContentSyncCoordinator.
 */
internal data class ContentSyncRequest(
    val userId: String,
    val contentIds: Set<String>?,
    val downstreamOnly: Boolean,
)
