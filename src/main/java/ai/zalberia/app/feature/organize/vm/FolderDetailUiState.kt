/*
 * Immutable snapshot of one folder's screen; every field has a default, so FolderDetailUiState()
 * means no folder, no contents, not loading, no error.
 */
package ai.zalberia.app.feature.organize.vm

import ai.zalberia.app.feature.organize.domain.model.FolderContentItem
import ai.zalberia.app.feature.organize.domain.model.FolderItem

data class FolderDetailUiState(
    val folder: FolderItem? = null,
    val contents: List<FolderContentItem> = emptyList(),
    val otherFolders: List<FolderItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val userId: String? = null,
)
