package ai.zalberia.app.core.network.model

/**
 * Where an uploaded file was stored; r2Key is what a later content sync refers to.
 */
data class SyncUploadResult(
    val r2Key: String,
    val r2Url: String,
    val r2Bucket: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String
)
