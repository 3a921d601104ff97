/*
 * Describes a folder with its display fields, content count and epoch-millisecond times; isSystem
 * is false unless set.
 */
package ai.zalberia.app.feature.organize.domain.model

data class FolderItem(
    val id: String,
    val title: String,
    val color: String?,
    val emoji: String?,
    val orderIndex: Int?,
    val indexMarkdown: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val contentCount: Int,
    val isSystem: Boolean = false,
)
