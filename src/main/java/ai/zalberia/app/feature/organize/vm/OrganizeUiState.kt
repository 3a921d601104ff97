/*
 * Immutable folder-list screen state; by default it has no folders, is not refreshing and has no
 * error.
 */
package ai.zalberia.app.feature.organize.vm

import ai.zalberia.app.feature.organize.domain.model.FolderItem

data class OrganizeUiState(
    val folders: List<FolderItem> = emptyList(),
    val isRefreshing: Boolean = false,
    val error: String? = null,
)
