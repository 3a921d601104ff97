package ai.zalberia.app.feature.profile.data

import ai.zalberia.app.core.network.AiUsageV2RemoteDataSource
import ai.zalberia.app.core.network.AudioUsageRemoteDataSource
import ai.zalberia.app.core.network.StudioRemoteDataSource
import ai.zalberia.app.core.network.UserProfileRemoteDataSource
import ai.zalberia.app.core.network.model.AiUsageV2DashboardDto
import ai.zalberia.app.core.network.model.AiUsageV2EventDto
import ai.zalberia.app.core.network.model.AiUsageV2EventListDto
import ai.zalberia.app.core.network.model.AiUsageV2MetricsDto
import ai.zalberia.app.core.network.model.AiUsageV2MetricsPointDto
import ai.zalberia.app.core.network.model.AiUsageV2WindowCardDto
import ai.zalberia.app.core.network.model.AudioUsageMonthlySnapshotDto
import ai.zalberia.app.core.network.model.StudioDailyQuotaDto
import ai.zalberia.app.core.network.model.StudioOverviewDto
import ai.zalberia.app.core.network.model.StudioRecentTaskDto
import ai.zalberia.app.core.network.model.StudioSettingsDto
import ai.zalberia.app.core.network.model.StudioTaskFailureDto
import ai.zalberia.app.core.network.model.StudioTaskSummaryDto
import ai.zalberia.app.core.network.model.StudioUsageV2OverviewDto
import ai.zalberia.app.core.network.model.StudioUsageV2WindowCardDto
import ai.zalberia.app.core.network.model.UserProfilePreferenceDto
import ai.zalberia.app.feature.profile.domain.ProfileRepository
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Dashboard
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Event
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2EventList
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2Metrics
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2MetricsPoint
import ai.zalberia.app.feature.profile.domain.model.AiUsageV2WindowCard
import ai.zalberia.app.feature.profile.domain.model.AudioUsageMonthlySnapshot
import ai.zalberia.app.feature.profile.domain.model.StudioDailyQuota
import ai.zalberia.app.feature.profile.domain.model.StudioOverview
import ai.zalberia.app.feature.profile.domain.model.StudioRecentTask
import ai.zalberia.app.feature.profile.domain.model.StudioSettings
import ai.zalberia.app.feature.profile.domain.model.StudioTaskFailure
import ai.zalberia.app.feature.profile.domain.model.StudioTaskSummary
import ai.zalberia.app.feature.profile.domain.model.StudioUsageV2Overview
import ai.zalberia.app.feature.profile.domain.model.StudioUsageV2WindowCard
import ai.zalberia.app.feature.profile.domain.model.UserProfilePreference

/**
 * Holds only the injected data sources; every call is delegated to one of them with no caching,
 * retrying or merging of earlier results.
 */
class ProfileRepositoryImpl(
    private val audioUsageRemote: AudioUsageRemoteDataSource,
    private val aiUsageV2Remote: AiUsageV2RemoteDataSource,
    private val studioRemote: StudioRemoteDataSource,
    private val userProfileRemote: UserProfileRemoteDataSource,
) : ProfileRepository {
    override suspend fun fetchAudioUsageMonthlySnapshot(): AudioUsageMonthlySnapshot =
        audioUsageRemote.fetchMonthlySnapshot().toDomain()

    override suspend fun fetchUsageDashboardV2(): AiUsageV2Dashboard =
        aiUsageV2Remote.fetchDashboard().toDomain()

    override suspend fun fetchStudioOverview(): StudioOverview =
        studioRemote.fetchOverview().toDomain()

    /**
     * Null values for cursor and phase are forwarded unchanged, leaving their meaning to the
     * remote source; the result carries the response's nextCursor, which a caller can hand back as
     * cursor for the next page.
     */
    override suspend fun fetchUsageEventsV2(limit: Int, cursor: String?, phase: String?): AiUsageV2EventList =
        aiUsageV2Remote.fetchEvents(
            limit = limit,
            cursor = cursor,
            phase = phase,
        ).toDomain()

    /**
     * The range is forwarded as is; the range value used comes back in the returned metrics.
     */
    override suspend fun fetchUsageMetricsV2(range: String): AiUsageV2Metrics =
        aiUsageV2Remote.fetchMetrics(range).toDomain()

    override suspend fun fetchProfilePreference(): UserProfilePreference =
        userProfileRemote.fetchProfilePreference().toDomain()

    /**
     * Returns the preference as the remote source reports it after the update rather than echoing
     * enabled, so a caller shows the returned state instead of assuming the change took effect.
     */
    override suspend fun updateAutoResumeProcessing(enabled: Boolean): UserProfilePreference =
        userProfileRemote.updateAutoResumeProcessing(enabled).toDomain()

    /**
     * Returns a full overview rather than only the settings, so one result can refresh quota,
     * usage and task data along with the changed flag.
     */
    override suspend fun updateStudioAutoProcessing(enabled: Boolean): StudioOverview {
        val settings = studioRemote.updateSettings(enabled)
        // Runs only after the update has returned; if this fetch throws, the setting has already
        // changed but the caller gets the exception instead of an overview.
        val overview = studioRemote.fetchOverview()
        // The settings returned by the update take precedence over the ones in the fetched overview.
        return overview.copy(settings = settings).toDomain()
    }

    /**
     * Returns nothing, so a caller sees the retried task's new state only by fetching the overview
     * again.
     */
    override suspend fun retryStudioTask(taskId: String) {
        studioRemote.retryTask(taskId)
    }

    /**
     * Both values are always sent together in one call, and no result comes back to confirm them.
     */
    override suspend fun updateLanguagePreference(timezone: String, summaryLanguage: String) {
        userProfileRemote.updateLanguagePreference(
            timezone = timezone,
            summaryLanguage = summaryLanguage,
        )
    }
}

/**
 * The limit, used and remaining seconds are copied as received and never recomputed, so any
 * disagreement among them reaches the domain model unchanged.
 */
private fun AudioUsageMonthlySnapshotDto.toDomain(): AudioUsageMonthlySnapshot =
    AudioUsageMonthlySnapshot(
        monthKey = monthKey,
        timezone = timezone,
        limitDurationSeconds = limitDurationSeconds,
        usedDurationSeconds = usedDurationSeconds,
        remainingDurationSeconds = remainingDurationSeconds,
        resetAtEpochMs = resetAtEpochMs,
    )

/**
 * Both windows are required: fiveHour and weekly are converted without null handling, unlike
 * usageV2 in the studio overview.
 */
private fun AiUsageV2DashboardDto.toDomain(): AiUsageV2Dashboard =
    AiUsageV2Dashboard(
        fiveHour = fiveHour.toDomain(),
        weekly = weekly.toDomain(),
    )

/**
 * Percentages and status are copied, not derived, so used plus remaining is whatever the remote
 * sent.
 */
private fun AiUsageV2WindowCardDto.toDomain(): AiUsageV2WindowCard =
    AiUsageV2WindowCard(
        usedPercent = usedPercent,
        remainingPercent = remainingPercent,
        resetAtEpochMs = resetAtEpochMs,
        status = status,
    )

/**
 * map keeps the event order of the response; nextCursor is passed through untouched.
 */
private fun AiUsageV2EventListDto.toDomain(): AiUsageV2EventList =
    AiUsageV2EventList(
        events = events.map { it.toDomain() },
        nextCursor = nextCursor,
    )

private fun AiUsageV2EventDto.toDomain(): AiUsageV2Event =
    AiUsageV2Event(
        id = id,
        requestId = requestId,
        operation = operation,
        provider = provider,
        serviceType = serviceType,
        phase = phase,
        units = units,
        meteringSource = meteringSource,
        createdAtEpochMs = createdAtEpochMs,
    )

/**
 * totalUnits is copied rather than summed from points, and range is the one the response reports.
 */
private fun AiUsageV2MetricsDto.toDomain(): AiUsageV2Metrics =
    AiUsageV2Metrics(
        range = range,
        timezone = timezone,
        periodStartAtEpochMs = periodStartAtEpochMs,
        periodEndAtEpochMs = periodEndAtEpochMs,
        totalUnits = totalUnits,
        points = points.map { it.toDomain() },
    )

/**
 * The date is kept in whatever string form the remote sends.
 */
private fun AiUsageV2MetricsPointDto.toDomain(): AiUsageV2MetricsPoint =
    AiUsageV2MetricsPoint(
        date = date,
        units = units,
    )

/**
 * Only the auto-resume flag is carried over.
 */
private fun UserProfilePreferenceDto.toDomain(): UserProfilePreference =
    UserProfilePreference(
        autoResumeProcessing = autoResumeProcessing,
    )

/**
 * usageV2 is the only optional part: a null in the transfer object becomes null in the domain
 * model, while settings, quota and task summary must be present.
 */
private fun StudioOverviewDto.toDomain(): StudioOverview =
    StudioOverview(
        settings = settings.toDomain(),
        dailyQuota = dailyQuota.toDomain(),
        usageV2 = usageV2?.toDomain(),
        taskSummary = taskSummary.toDomain(),
        studioWebUrl = studioWebUrl,
    )

private fun StudioSettingsDto.toDomain(): StudioSettings =
    StudioSettings(autoProcessingEnabled = autoProcessingEnabled)

/**
 * remainingCount is taken from the response, not worked out here from freeLimit, usedCount and
 * reservedCount.
 */
private fun StudioDailyQuotaDto.toDomain(): StudioDailyQuota =
    StudioDailyQuota(
        dateKey = dateKey,
        timezone = timezone,
        freeLimit = freeLimit,
        usedCount = usedCount,
        reservedCount = reservedCount,
        remainingCount = remainingCount,
        resetAtEpochMs = resetAtEpochMs,
    )

/**
 * Uses its own window card mapping even though the fields match the AI usage one, so a field added
 * to one needs adding to the other.
 */
private fun StudioUsageV2OverviewDto.toDomain(): StudioUsageV2Overview =
    StudioUsageV2Overview(
        serviceType = serviceType,
        isFrozen = isFrozen,
        fiveHour = fiveHour.toDomain(),
        weekly = weekly.toDomain(),
    )

private fun StudioUsageV2WindowCardDto.toDomain(): StudioUsageV2WindowCard =
    StudioUsageV2WindowCard(
        usedPercent = usedPercent,
        remainingPercent = remainingPercent,
        resetAtEpochMs = resetAtEpochMs,
        status = status,
    )

/**
 * Counts are copied rather than counted from the lists, so attentionCount need not equal the size
 * of attentionTasks.
 */
private fun StudioTaskSummaryDto.toDomain(): StudioTaskSummary =
    StudioTaskSummary(
        handledCount = handledCount,
        processingCount = processingCount,
        attentionCount = attentionCount,
        attentionTasks = attentionTasks.map { it.toDomain() },
        recentTasks = recentTasks.map { it.toDomain() },
    )

/**
 * The flat errorMessage and failureKind are kept next to the nested failure, which stays null when
 * the response has none.
 */
private fun StudioRecentTaskDto.toDomain(): StudioRecentTask =
    StudioRecentTask(
        id = id,
        contentId = contentId,
        status = status,
        quotaState = quotaState,
        title = title,
        updatedAtEpochMs = updatedAtEpochMs,
        completedAtEpochMs = completedAtEpochMs,
        errorMessage = errorMessage,
        retryable = retryable,
        failureKind = failureKind,
        failure = failure?.toDomain(),
    )

/**
 * primaryRetryable is kept apart from the task's own retryable flag, and attempts and maxAttempts
 * are passed on without any check between them.
 */
private fun StudioTaskFailureDto.toDomain(): StudioTaskFailure =
    StudioTaskFailure(
        kind = kind,
        reasonCode = reasonCode,
        reasonMessage = reasonMessage,
        primaryCode = primaryCode,
        primarySourceCode = primarySourceCode,
        primaryMessage = primaryMessage,
        primaryRetryable = primaryRetryable,
        attempts = attempts,
        maxAttempts = maxAttempts,
        displayMessage = displayMessage,
    )
