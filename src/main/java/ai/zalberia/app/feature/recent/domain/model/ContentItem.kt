/*
 * Holds one recent content entry with its server id, text fields, sync and processing status, and
 * local media paths. Its two derived properties pass these fields to the rules in
 * ContentProcessingRules: cardState picks the card's display state, and availableProcessingActions
 * uses that state plus sync and error data to list what the user may request.
 */
package ai.zalberia.app.feature.recent.domain.model

data class ContentItem(
    val id: String,
    val serverContentId: String?,
    val title: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val polishedText: String?,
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
    val updatedAtEpochMs: Long
) {
    /**
     * Recomputed on every read and never stored, so a copy with a new status shows the new state
     * at once.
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
            polishedText = polishedText
        )

    /**
     * Reads cardState, so each access runs both rule functions; the list is empty unless
     * serverContentId is non-blank and the item is SYNCED.
     */
    val availableProcessingActions: List<ContentProcessingAction>
        get() = resolveAvailableProcessingActions(
            serverContentId = serverContentId,
            syncStatus = syncStatus,
            cardState = cardState,
            contentType = contentType,
            processingError = processingError
        )
}
