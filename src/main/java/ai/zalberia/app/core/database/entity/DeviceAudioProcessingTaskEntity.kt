/*
 * Holds one audio processing task's details as immutable values: its source record, device, file
 * names, status, progress, enhancement job, failure and timestamps.
 */
package ai.zalberia.app.core.database.entity

/**
 * Generated equals compares every field, and copy builds a changed instance.
 */
data class DeviceAudioProcessingTaskEntity(
    val id: String,
    val userId: String,
    val sourceRecordId: String,
    val deviceId: String,
    val deviceDisplayNameSnapshot: String?,
    val remoteFileName: String,
    val localAudioPath: String,
    val audioDurationSec: Double?,
    val status: String,
    val progress: Double?,
    val enhancementJobId: String?,
    val enhancementStage: String?,
    val failureMessage: String?,
    val contentId: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
