package ai.zalberia.app.feature.recent.domain.model

/** Stored file of a content item, with the state of its local copy. */
data class FileStorage(
    val id: String,
    val contentId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val originalName: String,
    val uploadedAtEpochMs: Long,
    val localPath: String?,
    val downloadState: DownloadState,
    val downloadError: String?,
)
