/*
 * Groups the settings, daily quota and task summary, and adds nullable usage data and a nullable
 * web link.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioOverview(
    val settings: StudioSettings,
    val dailyQuota: StudioDailyQuota,
    val usageV2: StudioUsageV2Overview?,
    val taskSummary: StudioTaskSummary,
    val studioWebUrl: String?
)
