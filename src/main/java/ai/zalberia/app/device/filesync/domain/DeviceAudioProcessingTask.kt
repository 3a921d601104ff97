/*
 * Models one device audio file's processing task and derives display values from it. These are a
 * bare file name, a progress fraction clamped to 0–1 with per-status defaults, and localized label
 * and description strings. The strings are read through AppGraph.context on every access, so that
 * context must be ready before these getters run.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.ProcessingErrorLocalizer
import java.io.File

data class DeviceAudioProcessingTask(
    val id: String,
    val userId: String,
    val sourceRecordId: String,
    val deviceId: String,
    val deviceDisplayName: String?,
    val remoteFileName: String,
    val localAudioPath: String,
    val audioDurationSec: Double?,
    val status: DeviceAudioProcessingTaskStatus,
    val progress: Double?,
    val enhancementJobId: String?,
    val enhancementStage: String?,
    val failureMessage: String?,
    val contentId: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
) {
    /**
     * Drops any directory path, then the last extension, but keeps a leading dot: "a/b.tar.wav"
     * gives "b.tar", while "/rec/.hidden" stays ".hidden".
     */
    val displayFileName: String
        get() = File(remoteFileName).name
            .let { fileName ->
                val extensionIndex = fileName.lastIndexOf('.')
                if (extensionIndex > 0) fileName.substring(0, extensionIndex) else fileName
            }

    /**
     * Stored progress is clamped to 0..1, so 1.4 becomes 1.0; when none is stored, PREPARING
     * reports 0.05 and UPLOADING 0.1.
     */
    val normalizedProgress: Double
        get() = when (status) {
            DeviceAudioProcessingTaskStatus.PREPARING -> progress?.coerceIn(0.0, 1.0) ?: 0.05
            DeviceAudioProcessingTaskStatus.UPLOADING -> progress?.coerceIn(0.0, 1.0) ?: 0.1
            // HANDING_OFF and COMPLETED ignore any stored progress and always report 1.0.
            DeviceAudioProcessingTaskStatus.HANDING_OFF,
            DeviceAudioProcessingTaskStatus.COMPLETED -> 1.0
            // A failed task keeps its last clamped progress, or 0.0 if none was stored.
            DeviceAudioProcessingTaskStatus.FAILED -> progress?.coerceIn(0.0, 1.0) ?: 0.0
        }

    val statusLabel: String
        get() = when (status) {
            DeviceAudioProcessingTaskStatus.PREPARING -> AppGraph.context.getString(R.string.device_upload_status_waiting)
            DeviceAudioProcessingTaskStatus.UPLOADING -> AppGraph.context.getString(R.string.device_upload_status_uploading)
            DeviceAudioProcessingTaskStatus.HANDING_OFF,
            DeviceAudioProcessingTaskStatus.COMPLETED -> AppGraph.context.getString(R.string.device_upload_status_uploaded)
            DeviceAudioProcessingTaskStatus.FAILED -> AppGraph.context.getString(R.string.device_upload_status_failed)
        }

    val statusDescription: String
        get() = when (status) {
            DeviceAudioProcessingTaskStatus.PREPARING -> AppGraph.context.getString(R.string.device_upload_description_waiting)
            DeviceAudioProcessingTaskStatus.UPLOADING -> AppGraph.context.getString(R.string.device_upload_description_uploading)
            DeviceAudioProcessingTaskStatus.HANDING_OFF,
            DeviceAudioProcessingTaskStatus.COMPLETED -> AppGraph.context.getString(R.string.device_upload_description_uploaded)
            // If the localizer maps the stored failure message, that text is shown; a null result
            // falls back to the generic failed description.
            DeviceAudioProcessingTaskStatus.FAILED ->
                ProcessingErrorLocalizer.localize(AppGraph.context, failureMessage)
                    ?: AppGraph.context.getString(R.string.device_upload_description_failed)
        }

    /**
     * Only FAILED tasks are retryable.
     */
    val canRetry: Boolean
        get() = status == DeviceAudioProcessingTaskStatus.FAILED
}
