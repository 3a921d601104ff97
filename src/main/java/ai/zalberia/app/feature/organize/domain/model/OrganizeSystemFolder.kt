/*
 * Reserves one folder id for the unfiled system folder and builds its FolderItem, so it can be
 * recognised and listed beside real folders.
 */
package ai.zalberia.app.feature.organize.domain.model

const val UNASSIGNED_FOLDER_ID = "__unassigned__"

fun isUnassignedFolderId(folderId: String): Boolean {
    return folderId == UNASSIGNED_FOLDER_ID
}

/**
 * The orderIndex is Int.MIN_VALUE, the smallest Int, so an ascending sort by orderIndex puts this
 * folder first.
 */
fun createUnassignedFolderItem(contentCount: Int): FolderItem {
    return FolderItem(
        id = UNASSIGNED_FOLDER_ID,
        title = "Unfiled",
        color = null,
        emoji = null,
        orderIndex = Int.MIN_VALUE,
        indexMarkdown = "Items AI could not confidently place yet. Review them here and move them into a real space anytime.",
        createdAtEpochMs = 0L,
        updatedAtEpochMs = 0L,
        contentCount = contentCount,
        isSystem = true,
    )
}
