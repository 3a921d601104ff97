package ai.zalberia.app.feature.recent.vm

/**
 * Private to this file, so only code here can build the status fields it groups.
 */
private data class RecentUiMeta(
    val isSyncing: Boolean,
    val isCreating: Boolean,
    val busyContentId: String?,
    val error: String?,
    val userId: String?,
)
