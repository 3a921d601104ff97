/*
 * Whole screen state for the recent list: search query, source filter, grouped sections and status
 * fields.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter

/**
 * Defaults give an empty, idle screen: blank query, ALL filter, no sections, and no busy item,
 * error or user.
 */
data class RecentUiState(
    val query: String = "",
    val filter: ContentSourceFilter = ContentSourceFilter.ALL,
    val sections: List<RecentSectionUi> = emptyList(),
    val isSyncing: Boolean = false,
    val isCreating: Boolean = false,
    val busyContentId: String? = null,
    val error: String? = null,
    val userId: String? = null,
)
