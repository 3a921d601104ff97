/*
 * Holds the immutable screen state for AI quota details: optional usage, dashboard, metrics and
 * studio snapshots, the chosen metrics range, the auto-resume preference, per-request loading and
 * saving flags, the set of studio task ids being retried, and a separate error message per
 * section.
 */
package ai.zalberia.app.feature.profile.vm

import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Dashboard
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Metrics
import ai.zalberia.app.feature.profile.domain.model.AudioUsageMonthlySnapshot
import ai.zalberia.app.feature.profile.domain.model.StudioOverview

/**
 * Every field has a default, so the state starts with no data, no errors and nothing loading.
 */
data class AiQuotaDetailState(
    val audioUsageMonthly: AudioUsageMonthlySnapshot? = null,
    val dashboard: AiUsageV2Dashboard? = null,
    val metrics: AiUsageV2Metrics? = null,
    val studioOverview: StudioOverview? = null,
    val selectedRange: UsageMetricsRange = UsageMetricsRange.Week,
    val autoResumeProcessing: Boolean = true,
    val hasLoadedAutoResumePreference: Boolean = false,
    val hasLoadedStudioPreference: Boolean = false,
    val isLoadingAudioUsage: Boolean = false,
    val isLoadingDashboard: Boolean = false,
    val isLoadingMetrics: Boolean = false,
    val isLoadingPreference: Boolean = false,
    val isLoadingStudioOverview: Boolean = false,
    val isSavingPreference: Boolean = false,
    val isSavingStudioPreference: Boolean = false,
    val retryingStudioTaskIds: Set<String> = emptySet(),
    val audioUsageMonthlyError: String? = null,
    val usageError: String? = null,
    val preferenceError: String? = null,
    val studioError: String? = null
) {
    /**
     * True while any of the five loading flags is set, so saving a preference or retrying studio
     * tasks alone never counts as refreshing.
     */
    val isRefreshing: Boolean
        get() = isLoadingAudioUsage ||
            isLoadingDashboard ||
            isLoadingMetrics ||
            isLoadingPreference ||
            isLoadingStudioOverview
}
