/*
 * Holds immutable profile usage screen state: optional dashboard and studio overview, one loading
 * flag, separate dashboard and studio error messages, and the ids of studio tasks being retried.
 */
package ai.zalberia.app.feature.profile.vm

import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Dashboard
import ai.zalberia.app.feature.profile.domain.model.StudioOverview

data class ProfileUsageState(
    val dashboard: AiUsageV2Dashboard? = null,
    val studioOverview: StudioOverview? = null,
    val isLoading: Boolean = false,
    val dashboardError: String? = null,
    val studioError: String? = null,
    val retryingStudioTaskIds: Set<String> = emptySet()
)
