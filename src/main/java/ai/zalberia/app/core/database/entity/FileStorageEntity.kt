/*
 * Describes one stored file for a content id: its bucket, key, URL, size, type and upload time,
 * plus a nullable local path with a download state and optional error.
 */
package ai.zalberia.app.core.database.entity

data class FileStorageEntity(
    val id: String,
    val contentId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val originalName: String,
    val r2Key: String,
    val r2Url: String,
    val r2Bucket: String,
    val uploadedAtEpochMs: Long,
    val localPath: String?,
    val downloadState: String,
    val downloadError: String?,
)
