/*
 * Turns raw sync and processing fields into one card state, then into the list of actions offered
 * for that card. resolveContentCardState settles sync first: anything not SYNCED shows upload
 * progress or failure. Only synced items reach the processing checks, taken in fixed order: no
 * transcript, then failure, then quota wait, then a stage. When the server sends no stage,
 * resolveProcessingStage infers one from which text fields are filled.
 * resolveAvailableProcessingActions takes the resulting card state and returns an empty list for
 * unsynced items or items without a server id.
 */
package ai.zalberia.app.feature.recent.domain.model

import ai.zalberia.app.core.locale.ProcessingErrorLocalizer

fun resolveContentCardState(
    syncStatus: SyncStatus,
    processingStage: ProcessingStage?,
    processingStatus: ProcessingStatus,
    processingReason: ProcessingReason?,
    contentType: ContentType,
    extractedText: String?,
    rawTextContent: String?,
    title: String?,
    polishedText: String?
): ContentCardState {
    // LOCAL and SYNCING both count as uploading, so processing fields are ignored until the item
    // is SYNCED.
    return when (syncStatus) {
        SyncStatus.LOCAL,
        SyncStatus.SYNCING -> ContentCardState.UPLOADING
        SyncStatus.SYNC_FAILED -> ContentCardState.UPLOAD_FAILED
        SyncStatus.SYNCED -> {
            when {
                // Checked before the FAILED branch, so an AUDIO item that FAILED with
                // NO_USABLE_OUTPUT shows NO_TRANSCRIPT rather than PROCESSING_FAILED, and is then
                // offered no actions.
                isNoTranscriptState(
                    contentType = contentType,
                    processingStatus = processingStatus,
                    processingReason = processingReason
                ) -> ContentCardState.NO_TRANSCRIPT
                processingStatus == ProcessingStatus.FAILED -> ContentCardState.PROCESSING_FAILED
                // BLOCKED with any other reason falls through to the stage mapping below.
                processingStatus == ProcessingStatus.BLOCKED &&
                    processingReason == ProcessingReason.QUOTA_EXCEEDED -> ContentCardState.WAITING_FOR_QUOTA
                else -> when (
                    resolveProcessingStage(
                        processingStage = processingStage,
                        processingStatus = processingStatus,
                        contentType = contentType,
                        extractedText = extractedText,
                        rawTextContent = rawTextContent,
                        title = title,
                        polishedText = polishedText
                    )
                ) {
                    ProcessingStage.AUDIO_ENHANCEMENT -> ContentCardState.AUDIO_ENHANCING
                    ProcessingStage.TRANSCRIPTION -> ContentCardState.TRANSCRIBING
                    ProcessingStage.ENRICHMENT -> ContentCardState.PROCESSING
                    ProcessingStage.INDEXING -> ContentCardState.INDEXING
                    ProcessingStage.READY -> ContentCardState.COMPLETED
                }
            }
        }
    }
}

fun resolveAvailableProcessingActions(
    serverContentId: String?,
    syncStatus: SyncStatus,
    cardState: ContentCardState,
    contentType: ContentType,
    processingError: String?
): List<ContentProcessingAction> {
    // Without a non-blank server id and a SYNCED status, no action is returned.
    if (serverContentId.isNullOrBlank() || syncStatus != SyncStatus.SYNCED) {
        return emptyList()
    }

    val nonRecoverableProcessingFailure =
        ProcessingErrorLocalizer.isNonRecoverableProcessingFailure(processingError)

    // Two passes: the first adds the state's main action, the second adds RESTART for non-image
    // items. Example: an AUDIO item in WAITING_FOR_QUOTA yields [CONTINUE_PROCESSING, RESTART],
    // while an IMAGE item in the same state yields only [CONTINUE_PROCESSING].
    return buildList {
        when (cardState) {
            ContentCardState.WAITING_FOR_QUOTA -> add(ContentProcessingAction.CONTINUE_PROCESSING)
            ContentCardState.PROCESSING_FAILED -> {
                // A failure flagged as non-recoverable gets neither RETRY nor RESTART, so its list
                // ends up empty.
                if (!nonRecoverableProcessingFailure) {
                    add(ContentProcessingAction.RETRY)
                }
            }
            ContentCardState.COMPLETED -> {
                if (contentType != ContentType.IMAGE) {
                    add(ContentProcessingAction.REPROCESS)
                }
            }
            ContentCardState.NO_TRANSCRIPT,
            ContentCardState.UPLOADING,
            ContentCardState.UPLOAD_FAILED,
            ContentCardState.AUDIO_ENHANCING,
            ContentCardState.TRANSCRIBING,
            ContentCardState.PROCESSING,
            ContentCardState.INDEXING -> Unit
        }

        if (contentType != ContentType.IMAGE) {
            when (cardState) {
                // AUDIO_ENHANCING is not in this group, so restart is not offered during that
                // stage.
                ContentCardState.WAITING_FOR_QUOTA,
                ContentCardState.TRANSCRIBING,
                ContentCardState.PROCESSING,
                ContentCardState.INDEXING -> add(ContentProcessingAction.RESTART)
                ContentCardState.PROCESSING_FAILED -> {
                    if (!nonRecoverableProcessingFailure) {
                        add(ContentProcessingAction.RESTART)
                    }
                }
                ContentCardState.COMPLETED,
                ContentCardState.NO_TRANSCRIPT,
                ContentCardState.UPLOADING,
                ContentCardState.UPLOAD_FAILED,
                ContentCardState.AUDIO_ENHANCING -> Unit
            }
        }
    }.distinct()
}

/**
 * Completed runs count as well, so a finished audio item with no usable output is never shown as
 * COMPLETED.
 */
private fun isNoTranscriptState(
    contentType: ContentType,
    processingStatus: ProcessingStatus,
    processingReason: ProcessingReason?
): Boolean {
    return contentType == ContentType.AUDIO &&
        processingReason == ProcessingReason.NO_USABLE_OUTPUT &&
        (processingStatus == ProcessingStatus.COMPLETED || processingStatus == ProcessingStatus.FAILED)
}

private fun resolveProcessingStage(
    processingStage: ProcessingStage?,
    processingStatus: ProcessingStatus,
    contentType: ContentType,
    extractedText: String?,
    rawTextContent: String?,
    title: String?,
    polishedText: String?
): ProcessingStage {
    // A stage sent by the server always takes precedence over inference.
    if (processingStage != null) return processingStage

    // No explicit stage from the server: infer it from which text fields are already filled in.
    return when (processingStatus) {
        ProcessingStatus.COMPLETED -> ProcessingStage.READY
        ProcessingStatus.PENDING,
        ProcessingStatus.PROCESSING,
        ProcessingStatus.BLOCKED,
        ProcessingStatus.FAILED,
        ProcessingStatus.UNKNOWN -> when {
            // Example: stage null, status PROCESSING, AUDIO, extractedText blank and
            // rawTextContent non-blank. Not every transcript field is blank, so the next check
            // runs, and a blank title and polishedText give ENRICHMENT, which the card shows as
            // PROCESSING.
            contentType == ContentType.AUDIO && listOf(extractedText, rawTextContent).all { it.isNullOrBlank() } ->
                ProcessingStage.TRANSCRIPTION
            title.isNullOrBlank() && polishedText.isNullOrBlank() -> ProcessingStage.ENRICHMENT
            processingStatus == ProcessingStatus.COMPLETED -> ProcessingStage.READY
            else -> ProcessingStage.INDEXING
        }
    }
}
