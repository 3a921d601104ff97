/*
 * Describes one piece of content shown in a folder, with its optional text forms, audio file name,
 * content type and epoch-millisecond times.
 */
package ai.zalberia.app.feature.organize.domain.model

import ai.zalberia.app.feature.recent.domain.model.ContentType

data class FolderContentItem(
    val id: String,
    val title: String?,
    val indexSummary: String?,
    val extractedText: String?,
    val rawTextContent: String?,
    val audioFileName: String?,
    val contentType: ContentType,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
