/*
 * Describes one content item for sync, with optional text, audio and image metadata, tags, string
 * timestamps and file references.
 */
package ai.zalberia.app.core.network.model

/**
 * Only clientContentId, source, contentType, createdAt and updatedAt are non-null; every other
 * field may be null.
 */
data class SyncContentPayload(
    val clientContentId: String,
    val title: String?,
    val extractedText: String?,
    val source: String,
    val contentType: String,
    val rawTextContent: String?,
    val polishedText: String?,
    val audioFileName: String?,
    val audioDuration: Double?,
    val audioFileSize: Long?,
    val imageFileName: String?,
    val imageWidth: Int?,
    val imageHeight: Int?,
    val imageFileSize: Long?,
    val tags: List<String>?,
    val createdAt: String,
    val updatedAt: String,
    val lastSyncAt: String?,
    val fileStorages: List<SyncFileReference>?
)
