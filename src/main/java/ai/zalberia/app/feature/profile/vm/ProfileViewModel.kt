/*
 * Holds the profile screen's usage state. It fetches the usage dashboard and studio overview in
 * parallel and publishes both through one StateFlow. Loads are triggered by coordinator events, by
 * loadIfNeeded when data is stale, and by a successful task retry. A failed source keeps its
 * earlier data and gets its own error message.
 */
package ai.zalberia.app.feature.profile.vm

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.feature.profile.domain.ProfileRepository
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repo: ProfileRepository = AppGraph.profileRepository,
) : ViewModel() {
    /**
     * Set once both fetches finish, even if one failed, so loadIfNeeded skips reloading until the
     * data goes stale.
     */
    private var hasLoaded = false
    private var lastLoadedAtMs: Long = 0L

    private val _usageState = MutableStateFlow(ProfileUsageState())
    val usageState: StateFlow<ProfileUsageState> = _usageState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest would cancel an unfinished handler, but refresh only launches a job
            // and returns, so earlier refreshes keep running.
            AppGraph.aiUsageRefreshCoordinator.events.collectLatest {
                refresh()
            }
        }
    }

    fun loadIfNeeded() {
        // For example, loaded at 10,000 ms and checked at 40,001 ms gives a difference of 30,001,
        // which is over 30,000, so it refreshes.
        val isStale = System.currentTimeMillis() - lastLoadedAtMs > 30_000L
        if (!hasLoaded || isStale) {
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _usageState.value = _usageState.value.copy(
                isLoading = true,
                dashboardError = null,
                studioError = null,
            )
            try {
                // Each fetch captures its own failure, so one source failing does not cancel the
                // other.
                val dashboardResult = async { runCatching { repo.fetchUsageDashboardV2() } }
                val studioResult = async { runCatching { repo.fetchStudioOverview() } }
                val dashboard = dashboardResult.await()
                val studioOverview = studioResult.await()
                // Task IDs that are being retried carry over, so retries still in flight stay
                // marked.
                _usageState.value = ProfileUsageState(
                    dashboard = dashboard.getOrNull() ?: _usageState.value.dashboard,
                    studioOverview = studioOverview.getOrNull() ?: _usageState.value.studioOverview,
                    isLoading = false,
                    dashboardError = dashboard.exceptionOrNull()?.message,
                    studioError = studioOverview.exceptionOrNull()?.message,
                    retryingStudioTaskIds = _usageState.value.retryingStudioTaskIds,
                )
                hasLoaded = true
                lastLoadedAtMs = System.currentTimeMillis()
            } catch (e: Exception) {
                _usageState.value = _usageState.value.copy(
                    isLoading = false,
                    dashboardError = e.message ?: "Failed to load usage",
                )
            }
        }
    }

    fun retryStudioTask(taskId: String) {
        // Adding the ID before launching drops repeat taps for a task that is already retrying.
        if (taskId in _usageState.value.retryingStudioTaskIds) return
        _usageState.value = _usageState.value.copy(
            studioError = null,
            retryingStudioTaskIds = _usageState.value.retryingStudioTaskIds + taskId,
        )
        viewModelScope.launch {
            val result = runCatching { repo.retryStudioTask(taskId) }
            _usageState.value = _usageState.value.copy(
                studioError = result.exceptionOrNull()?.message,
                retryingStudioTaskIds = _usageState.value.retryingStudioTaskIds - taskId,
            )
            // A successful retry reloads the overview, and a failure leaves the error showing.
            if (result.isSuccess) {
                refresh()
            }
        }
    }
}
