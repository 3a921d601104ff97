/*
 * Describes one stored file by name, size, MIME type, original name and key.
 */
package ai.zalberia.app.core.network.model

data class SyncFileReference(
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val originalName: String,
    val r2Key: String
)
