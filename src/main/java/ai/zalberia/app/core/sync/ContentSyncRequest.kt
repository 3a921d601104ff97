package ai.zalberia.app.core.sync

/**
 * Private to this file, so it can only be built and read by code in ContentSyncRequest.kt.
 */
private data class ContentSyncRequest(
    val userId: String,
    val contentIds: Set<String>?,
    val downstreamOnly: Boolean,
)
