package ai.zalberia.app.feature.recent.vm

/**
 * Groups the status fields RecentViewModel folds into its screen state.
 */
internal data class RecentUiMeta(
    val isSyncing: Boolean,
    val isCreating: Boolean,
    val busyContentId: String?,
    val error: String?,
    val userId: String?,
)
