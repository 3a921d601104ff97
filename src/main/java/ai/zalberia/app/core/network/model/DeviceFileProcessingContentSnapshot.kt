/*
 * Holds one content record's state as an immutable data class; equality, hashing and copy cover
 * every constructor field.
 */
package ai.zalberia.app.core.network.model

/**
 * Only id, userId, source, contentType, processingStatus, tags and both epoch-millisecond
 * timestamps are non-null; every other field may be null.
 */
data class DeviceFileProcessingContentSnapshot(
    val id: String,
    val userId: String,
    val title: String?,
    val source: String,
    val contentType: String,

    val rawTextContent: String?,
    val extractedText: String?,
    val polishedText: String?,

    val audioFileName: String?,
    val audioDurationSec: Double?,
    val audioFileSize: Long?,

    val processingStage: String?,
    val processingStatus: String,
    val processingReason: String?,
    val processingProgress: Double?,
    val processingError: String?,

    val tags: List<String>,
    val serverContentId: String?,

    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
