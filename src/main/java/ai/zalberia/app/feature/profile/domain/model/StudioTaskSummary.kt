/*
 * Pairs task counts with attention and recent task lists; nothing here ties the counts to the list
 * sizes.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioTaskSummary(
    val handledCount: Int,
    val processingCount: Int,
    val attentionCount: Int,
    val attentionTasks: List<StudioRecentTask>,
    val recentTasks: List<StudioRecentTask>,
)
