/*
 * Loads and edits the data behind an AI quota detail screen: monthly audio usage, a usage
 * dashboard, usage metrics for a chosen range, an auto-resume preference and a studio overview,
 * all through ProfileRepository. refresh runs the five fetches in parallel and merges them into
 * one state copy, keeping the old data for any fetch that fails. It runs from loadIfNeeded, from
 * each coordinator event and after a successful task retry. Picking a range reloads only metrics,
 * while the two toggles and task retry write state first and then settle or roll back when the
 * repository call returns. All changes go through _state, exposed read-only as state.
 */
package ai.zalberia.app.feature.profile.vm

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.feature.profile.domain.ProfileRepository

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class AiQuotaDetailViewModel(
    private val repo: ProfileRepository = AppGraph.profileRepository
) : ViewModel() {
    /**
     * Set only at the end of refresh's merge, so a second loadIfNeeded that arrives while the
     * first refresh is still running starts another refresh.
     */
    private var hasLoaded = false

    private val _state = MutableStateFlow(AiQuotaDetailState())
    val state: StateFlow<AiQuotaDetailState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels only this block for a newer event, and refresh just launches a
            // coroutine and returns, so a running refresh is not cancelled and quick events can
            // run several refreshes at once.
            AppGraph.aiUsageRefreshCoordinator.events.collectLatest {
                refresh()
            }
        }
    }

    fun loadIfNeeded() {
        if (hasLoaded) return
        refresh()
    }

    /**
     * Turns all five loading flags on and clears the four error fields before fetching, so the
     * screen shows loading rather than stale errors.
     */
    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoadingAudioUsage = true,
                isLoadingDashboard = true,
                isLoadingMetrics = true,
                isLoadingPreference = true,
                isLoadingStudioOverview = true,
                audioUsageMonthlyError = null,
                usageError = null,
                preferenceError = null,
                studioError = null
            )

            // The range is read once here, so a range picked while this refresh runs is fetched by
            // loadMetrics, and metrics fetched here are dropped if the selected range has changed.
            val range = _state.value.selectedRange
            // Each call is wrapped in runCatching inside its own async, so a failure becomes a
            // Result instead of cancelling the other fetches or the launch. The awaits only
            // collect the results, so the total wait is about that of the slowest call.
            val audioUsageDeferred = async { runCatching { repo.fetchAudioUsageMonthlySnapshot() } }
            val dashboardDeferred = async { runCatching { repo.fetchUsageDashboardV2() } }
            val metricsDeferred = async { runCatching { repo.fetchUsageMetricsV2(range.rawValue) } }
            val preferenceDeferred = async { runCatching { repo.fetchProfilePreference() } }
            val studioDeferred = async { runCatching { repo.fetchStudioOverview() } }
            val audioUsageResult = audioUsageDeferred.await()
            val dashboardResult = dashboardDeferred.await()
            val metricsResult = metricsDeferred.await()
            val preferenceResult = preferenceDeferred.await()
            val studioOverviewResult = studioDeferred.await()

            val context = AppGraph.context
            // _state.value is read again after the awaits, so changes made meanwhile, such as a
            // new selectedRange, survive. Each data field takes the new value on success and keeps
            // the old one on failure.
            _state.value = _state.value.copy(
                audioUsageMonthlyError = AppErrorLocalizer.localize(
                    context,
                    audioUsageResult.exceptionOrNull(),
                    R.string.error_action_failed
                ).takeIf { audioUsageResult.isFailure },
                usageError = (dashboardResult.exceptionOrNull() ?: metricsResult.exceptionOrNull())?.let {
                    AppErrorLocalizer.localize(context, it, R.string.error_action_failed)
                },
                preferenceError = preferenceResult.exceptionOrNull()?.let {
                    AppErrorLocalizer.localize(context, it, R.string.error_action_failed)
                },
                studioError = studioOverviewResult.exceptionOrNull()?.let {
                    AppErrorLocalizer.localize(context, it, R.string.error_action_failed)
                },
                audioUsageMonthly = audioUsageResult.getOrNull() ?: _state.value.audioUsageMonthly,
                dashboard = dashboardResult.getOrNull() ?: _state.value.dashboard,
                metrics = metricsResult.getOrNull()?.takeIf { range == _state.value.selectedRange } ?: _state.value.metrics,
                studioOverview = studioOverviewResult.getOrNull() ?: _state.value.studioOverview,
                autoResumeProcessing = preferenceResult.getOrNull()?.autoResumeProcessing ?: _state.value.autoResumeProcessing,
                hasLoadedAutoResumePreference = preferenceResult.isSuccess || _state.value.hasLoadedAutoResumePreference,
                hasLoadedStudioPreference = studioOverviewResult.isSuccess || _state.value.hasLoadedStudioPreference,
                isLoadingAudioUsage = false,
                isLoadingDashboard = false,
                isLoadingMetrics = false,
                isLoadingPreference = false,
                isLoadingStudioOverview = false
            )
            hasLoaded = true
        }
    }

    fun selectRange(range: UsageMetricsRange) {
        // Reselecting the current range does nothing. The range is stored before fetching so that
        // a refresh in flight sees the change when it merges.
        if (_state.value.selectedRange == range) return
        _state.value = _state.value.copy(selectedRange = range)
        loadMetrics(range)
    }

    fun updateAutoResumeProcessing(enabled: Boolean) {
        // The toggle is ignored until the preference has loaded once and while a save is pending,
        // so only one save runs and previousValue is always a settled value.
        if (!_state.value.hasLoadedAutoResumePreference || _state.value.isSavingPreference) return

        val previousValue = _state.value.autoResumeProcessing
        // Show the new value right away; it is rolled back if saving fails.
        _state.value = _state.value.copy(
            isSavingPreference = true,
            autoResumeProcessing = enabled,
            preferenceError = null
        )

        viewModelScope.launch {
            val result = runCatching { repo.updateAutoResumeProcessing(enabled) }
            _state.value = if (result.isSuccess) {
                // On success the value returned by the repository is shown, even if it differs
                // from the requested one.
                _state.value.copy(
                    isSavingPreference = false,
                    autoResumeProcessing = result.getOrThrow().autoResumeProcessing,
                    hasLoadedAutoResumePreference = true,
                    preferenceError = null
                )
            } else {
                _state.value.copy(
                    isSavingPreference = false,
                    autoResumeProcessing = previousValue,
                    preferenceError = AppErrorLocalizer.localize(
                        AppGraph.context,
                        result.exceptionOrNull(),
                        R.string.error_action_failed
                    )
                )
            }
        }
    }

    fun updateStudioAutoProcessing(enabled: Boolean) {
        if (!_state.value.hasLoadedStudioPreference || _state.value.isSavingStudioPreference) return

        // This snapshot is the rollback target. A failed save restores it even if a refresh has
        // replaced the overview in the meantime.
        val previousOverview = _state.value.studioOverview
        // Show the new setting right away; it is rolled back if saving fails.
        val optimisticOverview = previousOverview?.copy(
            settings = previousOverview.settings.copy(enabled)
        )
        _state.value = _state.value.copy(
            isSavingStudioPreference = true,
            studioOverview = optimisticOverview ?: _state.value.studioOverview,
            studioError = null
        )

        viewModelScope.launch {
            val result = runCatching { repo.updateStudioAutoProcessing(enabled) }
            _state.value = if (result.isSuccess) {
                // Success replaces the whole studio overview with the one the repository returns,
                // not just the toggled setting.
                _state.value.copy(
                    isSavingStudioPreference = false,
                    hasLoadedStudioPreference = true,
                    studioOverview = result.getOrThrow(),
                    studioError = null
                )
            } else {
                _state.value.copy(
                    isSavingStudioPreference = false,
                    studioOverview = previousOverview,
                    studioError = AppErrorLocalizer.localize(
                        AppGraph.context,
                        result.exceptionOrNull(),
                        R.string.error_action_failed
                    )
                )
            }
        }
    }

    fun retryStudioTask(taskId: String) {
        // A second retry of a task already in flight is ignored. Different tasks can retry at
        // once, and each one removes only its own id when it finishes.
        if (taskId in _state.value.retryingStudioTaskIds) return

        _state.value = _state.value.copy(
            retryingStudioTaskIds = _state.value.retryingStudioTaskIds + taskId,
            studioError = null
        )

        viewModelScope.launch {
            val result = runCatching { repo.retryStudioTask(taskId) }
            // A success sets studioError to null, which also clears an error written earlier by
            // another retry.
            _state.value = _state.value.copy(
                retryingStudioTaskIds = _state.value.retryingStudioTaskIds - taskId,
                studioError = result.exceptionOrNull()?.let {
                    AppErrorLocalizer.localize(AppGraph.context, it, R.string.error_action_failed)
                }
            )
            if (result.isSuccess) {
                // After a successful retry the whole screen is fetched again, including the studio
                // overview.
                refresh()
            }
        }
    }

    /**
     * Called only from selectRange. It fetches metrics for one range without running the other
     * four fetches.
     */
    private fun loadMetrics(range: UsageMetricsRange) {
        viewModelScope.launch {
            // usageError is shared with the dashboard, so clearing it here also hides a dashboard
            // failure message until the next refresh or a failed metrics load.
            _state.value = _state.value.copy(isLoadingMetrics = true, usageError = null)
            val result = runCatching { repo.fetchUsageMetricsV2(range.rawValue) }
            _state.value = if (result.isSuccess) {
                _state.value.copy(
                    isLoadingMetrics = false,
                    metrics = result.getOrThrow(),
                    usageError = null
                )
            } else {
                // On failure the metrics from the previous range stay in place while selectedRange
                // already holds the new range.
                _state.value.copy(
                    isLoadingMetrics = false,
                    usageError = AppErrorLocalizer.localize(
                        AppGraph.context,
                        result.exceptionOrNull(),
                        R.string.error_action_failed
                    )
                )
            }
        }
    }
}
