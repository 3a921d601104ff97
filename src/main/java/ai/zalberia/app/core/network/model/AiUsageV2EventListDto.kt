/*
 * Pairs a list of usage events with an optional nextCursor string.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2EventListDto(
    val events: List<AiUsageV2EventDto>,
    val nextCursor: String?,
)
