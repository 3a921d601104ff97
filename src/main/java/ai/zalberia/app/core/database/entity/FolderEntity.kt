/*
 * Carries one folder's data; color, emoji, order, index markdown and content count may each be
 * null.
 */
package ai.zalberia.app.core.database.entity

data class FolderEntity(
    val id: String,
    val title: String,
    val color: String?,
    val emoji: String?,
    val orderIndex: Int?,
    val indexMarkdown: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val contentCount: Int?
)
