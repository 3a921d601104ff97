/*
 * Immutable content entry: id, user id, content type, two Long timestamps and tags are required,
 * while the title, the three text fields and the audio file name may be null.
 */
package ai.zalberia.app.core.network.model

data class FolderContentItem(
    val id: String,
    val userId: String,
    val title: String?,
    val indexSummary: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val audioFileName: String?,
    val contentType: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val tags: List<String>
)
