/*
 * One recent task with a raw string status; title, completion time, error and failure details may
 * be null.
 */
package ai.zalberia.app.core.network.model

data class StudioRecentTaskDto(
    val id: String,
    val contentId: String,
    val status: String,
    val quotaState: String,
    val title: String?,
    val updatedAtEpochMs: Long,
    val completedAtEpochMs: Long?,
    val errorMessage: String?,
    val retryable: Boolean,
    val failureKind: String?,
    val failure: StudioTaskFailureDto?,
)
