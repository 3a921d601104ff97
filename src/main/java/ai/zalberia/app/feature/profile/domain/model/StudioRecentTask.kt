/*
 * Holds one studio task as an immutable record; status, quota state and failure kind are plain
 * strings with no fixed set of values enforced.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioRecentTask(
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
    val failure: StudioTaskFailure?,
)
