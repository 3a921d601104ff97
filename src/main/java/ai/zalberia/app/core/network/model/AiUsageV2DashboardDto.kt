/*
 * Groups two usage window cards, five-hour and weekly, into one dashboard.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2DashboardDto(
    val fiveHour: AiUsageV2WindowCardDto,
    val weekly: AiUsageV2WindowCardDto,
)
