/*
 * Pairs one folder summary with a list of content items and Int total, page and totalPages counts.
 */
package ai.zalberia.app.core.network.model

data class FolderDetailPayload(
    val folder: FolderSummary,
    val contents: List<FolderContentItem>,
    val total: Int,
    val page: Int,
    val totalPages: Int
)
