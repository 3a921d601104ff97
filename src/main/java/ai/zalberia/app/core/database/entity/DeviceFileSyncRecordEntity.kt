/*
 * Holds one user's record of a single file on a device. Status, disposition and failure kind are
 * plain strings, progress is nullable, and batch, content and local path links are optional.
 * Attempted and completed deletion of the remote source are kept as separate timestamps.
 */
package ai.zalberia.app.core.database.entity

data class DeviceFileSyncRecordEntity(
    val id: String,
    val userId: String,
    val deviceId: String,
    val deviceDisplayNameSnapshot: String?,
    val remoteFileName: String,
    val remoteFileSizeBytes: Long?,
    val status: String,
    val disposition: String,
    val failureKind: String,
    val failureMessage: String?,
    val progress: Double?,
    val batchId: String?,
    val contentId: String?,
    val localFilePath: String?,
    val remoteSourceDeletedAtEpochMs: Long?,
    val remoteSourceDeleteAttemptedAtEpochMs: Long?,
    val remoteSourceDeleteLastError: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
