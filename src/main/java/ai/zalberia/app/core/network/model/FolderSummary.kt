/*
 * Immutable folder record in which only id, title and the two Long timestamps are required, while
 * color, emoji, order, index markdown and content count may be null.
 */
package ai.zalberia.app.core.network.model

data class FolderSummary(
    val id: String,
    val title: String,
    val color: String?,
    val emoji: String?,
    val order: Int?,
    val indexMarkdown: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val contentCount: Int?
)
