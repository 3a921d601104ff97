/*
 * Groups settings, quota and task summary; usage and web URL can be null.
 */
package ai.zalberia.app.core.network.model

data class StudioOverviewDto(
    val settings: StudioSettingsDto,
    val dailyQuota: StudioDailyQuotaDto,
    val usageV2: StudioUsageV2OverviewDto?,
    val taskSummary: StudioTaskSummaryDto,
    val studioWebUrl: String?,
)
