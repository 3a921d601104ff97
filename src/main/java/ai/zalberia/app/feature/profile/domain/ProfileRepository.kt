/*
 * Declares suspending profile operations: reads of preferences, audio usage, studio overview and
 * usage dashboards, metrics and events, plus updates and a task retry, all called from coroutines.
 */
package ai.zalberia.app.feature.profile.domain

import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Dashboard
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2EventList
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Metrics
import ai.zalberia.app.feature.profile.domain.model.AudioUsageMonthlySnapshot
import ai.zalberia.app.feature.profile.domain.model.StudioOverview
import ai.zalberia.app.feature.profile.domain.model.UserProfilePreference

interface ProfileRepository {
    suspend fun fetchProfilePreference(): UserProfilePreference
    suspend fun fetchAudioUsageMonthlySnapshot(): AudioUsageMonthlySnapshot
    suspend fun fetchStudioOverview(): StudioOverview
    suspend fun fetchUsageDashboardV2(): AiUsageV2Dashboard
    /**
     * The range is a free-form string, and callers that omit it get "7d".
     */
    suspend fun fetchUsageMetricsV2(range: String = "7d"): AiUsageV2Metrics
    /**
     * Paged event fetch with a default page size of 20; cursor and phase are both optional and
     * null by default.
     */
    suspend fun fetchUsageEventsV2(
        limit: Int = 20,
        cursor: String? = null,
        phase: String? = null,
    ): AiUsageV2EventList
    /**
     * Returns nothing, while the two toggles below return the updated model.
     */
    suspend fun updateLanguagePreference(timezone: String, summaryLanguage: String)
    suspend fun updateAutoResumeProcessing(enabled: Boolean): UserProfilePreference
    suspend fun updateStudioAutoProcessing(enabled: Boolean): StudioOverview
    suspend fun retryStudioTask(taskId: String)
}
