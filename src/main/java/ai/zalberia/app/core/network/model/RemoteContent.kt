/*
 * Bundles one content record into read-only properties with no behavior of its own: identifiers
 * and folder, text in several forms, processing state and progress, audio and image file metadata,
 * epoch-millisecond timestamps, tags and file storages.
 */
package ai.zalberia.app.core.network.model

/**
 * As a data class, its equals, hashCode and copy cover every constructor property, including both
 * lists.
 */
data class RemoteContent(
    val id: String,
    val userId: String,
    val serverContentId: String?,
    val folderId: String?,
    val title: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val polishedText: String?,
    val indexSummary: String?,
    val indexEntryMarkdown: String?,
    val source: String,
    val contentType: String,
    val syncStatus: String?,
    val processingStage: String?,
    val processingStatus: String,
    val processingReason: String?,
    val processingProgress: Double?,
    val processingError: String?,
    val tags: List<String>,
    val audioDurationSec: Double?,
    val audioFileName: String?,
    val audioFileSize: Long?,
    val imageFileName: String?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val imageFileSize: Long?,
    val lastSyncAtEpochMs: Long?,
    val lastSummarizedAtEpochMs: Long?,
    val isInLatestSummary: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val fileStorages: List<RemoteFileStorage>,
)
