/*
 * Immutable record of one usage event; only provider may be null, every other field is required.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2EventDto(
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
