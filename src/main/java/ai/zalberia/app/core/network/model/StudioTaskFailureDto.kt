/*
 * Holds the details of a task failure; every field is nullable, so any of them may be absent.
 */
package ai.zalberia.app.core.network.model

data class StudioTaskFailureDto(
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
