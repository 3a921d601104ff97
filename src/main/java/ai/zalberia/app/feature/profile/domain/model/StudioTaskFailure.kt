/*
 * Describes why a studio task failed; every field is nullable, so any part of the failure detail
 * may be absent.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioTaskFailure(
    val kind: String?,
    val reasonCode: String?,
    val reasonMessage: String?,
    val primaryCode: String?,
    val primarySourceCode: String?,
    val primaryMessage: String?,
    val primaryRetryable: Boolean?,
    val attempts: Int?,
    val maxAttempts: Int?,
    val displayMessage: String?,
)
