/*
 * Immutable record of one stored file: names, size, MIME type, bucket location and upload time.
 */
package ai.zalberia.app.core.network.model

data class RemoteFileStorage(
    val id: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val originalName: String,
    val r2Key: String,
    val r2Url: String,
    val r2Bucket: String,
    val uploadedAtEpochMs: Long,
)
