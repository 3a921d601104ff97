/*
 * Holds one content item's full detail as an immutable snapshot. From its sync and processing
 * fields it derives the card state to display and the processing actions on offer.
 */
package ai.zalberia.app.feature.recent.domain.model

data class ContentDetail(
    val id: String,
    val serverContentId: String?,
    val title: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val polishedText: String?,
    val tags: List<String>,
    val source: ContentSource,
    val contentType: ContentType,
    val syncStatus: SyncStatus,
    val processingStage: ProcessingStage?,
    val processingStatus: ProcessingStatus,
    val processingReason: ProcessingReason?,
    val processingProgress: Double?,
    val processingError: String?,
    val audioDurationSec: Double?,
    val audioFileName: String?,
    val localAudioPath: String?,
    val localImagePath: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val files: List<FileStorage>,
) {
    /**
     * Computed again on every read by resolveContentCardState from the current fields; nothing is
     * cached, so each access repeats the resolution.
     */
    val cardState: ContentCardState
        get() = resolveContentCardState(
            syncStatus = syncStatus,
            processingStage = processingStage,
            processingStatus = processingStatus,
            processingReason = processingReason,
            contentType = contentType,
            extractedText = extractedText,
            rawTextContent = rawTextContent,
            title = title,
            polishedText = polishedText,
        )

    /**
     * Reads cardState first, so each access also runs the card-state resolution. The offered
     * actions therefore depend on those same fields plus serverContentId and processingError.
     */
    val availableProcessingActions: List<ContentProcessingAction>
        get() = resolveAvailableProcessingActions(
            serverContentId = serverContentId,
            syncStatus = syncStatus,
            cardState = cardState,
            contentType = contentType,
            processingError = processingError,
        )
}
