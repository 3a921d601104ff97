/*
 * One usage event where only provider may be null, and its time is in epoch milliseconds.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2Event(
    val id: String,
    val requestId: String,
    val operation: String,
    val provider: String?,
    val serviceType: String,
    val phase: String,
    val units: Int,
    val meteringSource: String,
    val createdAtEpochMs: Long,
)
