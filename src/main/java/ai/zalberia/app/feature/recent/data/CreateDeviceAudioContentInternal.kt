/*
 * Creates content from a device audio file: it checks the file, resolves a positive duration,
 * uploads the file to open a remote processing job, stores a local placeholder from the returned
 * snapshot, then triggers downstream sync and a usage refresh.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.feature.recent.domain.model.DeviceAudioContentCreationResult

import java.io.File

internal suspend fun RecentRepositoryImpl.createDeviceAudioContentInternal(
    localFile: File,
    durationSec: Double?,
    deviceId: String,
    onUploadProgress: suspend (Double) -> Unit,
    userId: String
): DeviceAudioContentCreationResult {
    if (!localFile.exists() || localFile.length() <= 0L) {
        throw IllegalArgumentException("Device audio file missing")
    }
    // A given duration is used as is; only a null one is read from the file, and a null or
    // non-positive result fails the require.
    val resolvedDuration = durationSec ?: readAudioDuration(localFile)
    require(resolvedDuration != null && resolvedDuration > 0.0) {
        "Device audio duration unavailable"
    }

    // Upload progress is reported through the callback while the job is created.
    val createJobResult = deviceFileProcessingRemote.createJob(
        localFile = localFile,
        deviceId = deviceId,
        durationSec = resolvedDuration,
        onUploadProgress = onUploadProgress
    )
    val contentId = upsertDeviceAudioPlaceholder(
        userId = userId,
        snapshot = createJobResult.content,
        localFile = localFile
    )
    contentSyncCoordinator.triggerDownstreamSync(
        reason = "recent_device_audio_processing_placeholder",
        userId = userId
    )
    aiUsageRefreshCoordinator.notifyRefresh(reason = "device_audio_processing_job_created")
    return DeviceAudioContentCreationResult(
        contentId = contentId,
        enhancementJobId = createJobResult.jobId,
        processingStage = createJobResult.content.processingStage
    )
}
