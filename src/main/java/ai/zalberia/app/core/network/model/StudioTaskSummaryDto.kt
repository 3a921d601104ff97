/*
 * Groups three task counts with two lists of recent-task records; every field is non-null.
 */
package ai.zalberia.app.core.network.model

data class StudioTaskSummaryDto(
    val handledCount: Int,
    val processingCount: Int,
    val attentionCount: Int,
    val attentionTasks: List<StudioRecentTaskDto>,
    val recentTasks: List<StudioRecentTaskDto>,
)
