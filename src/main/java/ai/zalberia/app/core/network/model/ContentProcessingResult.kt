/*
 * Immutable result of an action on a content id, carrying the requested stage alongside the
 * reported processing state.
 */
package ai.zalberia.app.core.network.model

/**
 * Only the id, action and requested stage are non-null; the reported stage, status, reason,
 * progress and update time may each be absent.
 */
data class ContentProcessingResult(
    val contentId: String,
    val action: String,
    val requestedStage: String,
    val processingStage: String?,
    val processingStatus: String?,
    val processingReason: String?,
    val processingProgress: Double?,
    val updatedAtEpochMs: Long?
)
