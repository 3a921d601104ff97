/*
 * Holds one stored content record as immutable values: identifiers, several text forms, processing
 * and sync state, audio and image metadata, local file paths and timestamps.
 */
package ai.zalberia.app.core.database.entity

/**
 * As a data class, equals, hashCode and copy cover every field, and since all fields are val, a
 * change means building a copy. Only id, userId, source, contentType, syncStatus,
 * processingStatus, isInLatestSummary, createdAtEpochMs and updatedAtEpochMs are non-null.
 */
data class ContentEntity(
    val id: String,
    val userId: String,
    val serverContentId: String?,
    val title: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val polishedText: String?,
    val indexSummary: String?,
    val indexEntryMarkdown: String?,
    val source: String,
    val contentType: String,
    val syncStatus: String,
    val processingStage: String?,
    val processingStatus: String,
    val processingReason: String?,
    val processingProgress: Double?,
    val processingError: String?,
    val folderId: String?,
    val tagsJson: String?,
    val audioDurationSec: Double?,
    val audioFileName: String?,
    val audioFileSize: Long?,
    val imageFileName: String?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val imageFileSize: Long?,
    val localAudioPath: String?,
    val localImagePath: String?,
    val lastSyncAtEpochMs: Long?,
    val lastSummarizedAtEpochMs: Long?,
    val isInLatestSummary: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
