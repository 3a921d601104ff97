/*
 * Wraps a list of events together with a nullable nextCursor string.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2EventList(
    val events: List<AiUsageV2Event>,
    val nextCursor: String?,
)
