/*
 * Pairs the fiveHour and weekly window cards as one immutable value.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2Dashboard(
    val fiveHour: AiUsageV2WindowCard,
    val weekly: AiUsageV2WindowCard,
)
