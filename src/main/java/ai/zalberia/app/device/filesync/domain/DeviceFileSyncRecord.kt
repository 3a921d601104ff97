/*
 * Holds one device file's sync row and derives its user-facing state from the stored disposition
 * and status. managementStatus is the pivot: isFinalState and countsTowardBatchCompletion both
 * read it, so changing its mapping changes both. Disposition is checked before status, so a
 * HIDDEN, IGNORED or DELETE_REQUESTED disposition overrides whatever status the row holds. Every
 * derived value is recomputed on each read.
 */
package ai.zalberia.app.device.filesync.domain

data class DeviceFileSyncRecord(
    val id: String,
    val userId: String,
    val deviceId: String,
    val deviceDisplayNameSnapshot: String?,
    val remoteFileName: String,
    val remoteFileSizeBytes: Long?,
    val status: DeviceFileSyncStatus,
    val disposition: DeviceFileSyncDisposition,
    val failureKind: DeviceFileSyncFailureKind,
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
) {
    /**
     * True only once a delete time is recorded; an attempt time or last error alone does not
     * count.
     */
    val hasRemoteSourceCleanupSucceeded: Boolean
        get() = remoteSourceDeletedAtEpochMs != null

    val managementStatus: DeviceFileManagementStatus
        get() =
            when {
                // Disposition wins: a HIDDEN row with status COMPLETED reports IGNORED, and a
                // DELETE_REQUESTED disposition reports DELETING even while status is TRANSFERRING.
                disposition == DeviceFileSyncDisposition.HIDDEN -> DeviceFileManagementStatus.IGNORED
                disposition == DeviceFileSyncDisposition.IGNORED -> DeviceFileManagementStatus.IGNORED
                disposition == DeviceFileSyncDisposition.DELETE_REQUESTED ->
                    DeviceFileManagementStatus.DELETING
                status == DeviceFileSyncStatus.IGNORED -> DeviceFileManagementStatus.IGNORED
                status == DeviceFileSyncStatus.DELETE_REQUESTED ->
                    DeviceFileManagementStatus.DELETING
                status == DeviceFileSyncStatus.DELETING -> DeviceFileManagementStatus.DELETING
                status == DeviceFileSyncStatus.DELETED -> DeviceFileManagementStatus.DELETED
                status == DeviceFileSyncStatus.RECORDING -> DeviceFileManagementStatus.RECORDING
                status == DeviceFileSyncStatus.TRANSFERRING ->
                    DeviceFileManagementStatus.TRANSFERRING
                status == DeviceFileSyncStatus.PROCESSING ->
                    DeviceFileManagementStatus.PROCESSING
                status == DeviceFileSyncStatus.WAITING_SYNC ->
                    DeviceFileManagementStatus.WAITING_SYNC
                status == DeviceFileSyncStatus.WAITING_DEVICE ->
                    DeviceFileManagementStatus.WAITING_DEVICE
                status == DeviceFileSyncStatus.COMPLETED ->
                    DeviceFileManagementStatus.COMPLETED
                // FAILED surfaces as ISSUE; the two statuses left, PENDING_DISCOVERY and QUEUED,
                // reach the else branch as WAITING.
                status == DeviceFileSyncStatus.FAILED ->
                    DeviceFileManagementStatus.ISSUE
                else -> DeviceFileManagementStatus.WAITING
            }

    /**
     * ISSUE is not final, so a FAILED row stays open, while a HIDDEN row is final through IGNORED.
     */
    val isFinalState: Boolean
        get() =
            managementStatus in
                setOf(
                    DeviceFileManagementStatus.COMPLETED,
                    DeviceFileManagementStatus.DELETED,
                    DeviceFileManagementStatus.IGNORED,
                )

    /**
     * Only HIDDEN hides; IGNORED rows stay visible though both map to IGNORED.
     */
    val isVisibleToUser: Boolean
        get() = disposition != DeviceFileSyncDisposition.HIDDEN

    /**
     * True once the file is known to exist locally: a content id, a non-blank local path, or a
     * status from PROCESSING onward. FAILED and WAITING_DEVICE count only through the id or path,
     * and so do DELETE_REQUESTED and DELETING, which a delete request sets before any import.
     */
    val hasReachedLocalCheckpoint: Boolean
        get() =
            contentId != null ||
                !localFilePath.isNullOrBlank() ||
                status in
                setOf(
                    DeviceFileSyncStatus.PROCESSING,
                    DeviceFileSyncStatus.WAITING_SYNC,
                    DeviceFileSyncStatus.COMPLETED,
                    DeviceFileSyncStatus.DELETED,
                )

    /**
     * Needs an ACTIVE disposition and no recorded remote delete; a COMPLETED or FAILED row may
     * still ask, but one mid-transfer or already deleting or ignored may not.
     */
    val canRequestDelete: Boolean
        get() =
            disposition == DeviceFileSyncDisposition.ACTIVE &&
                !hasRemoteSourceCleanupSucceeded &&
                status !in
                setOf(
                    DeviceFileSyncStatus.TRANSFERRING,
                    DeviceFileSyncStatus.DELETE_REQUESTED,
                    DeviceFileSyncStatus.DELETING,
                    DeviceFileSyncStatus.DELETED,
                    DeviceFileSyncStatus.IGNORED,
                )

    /**
     * DELETING counts, so a row under a delete request still counts; DELETED, IGNORED, ISSUE and
     * the waiting states do not.
     */
    val countsTowardBatchCompletion: Boolean
        get() =
            managementStatus in
                setOf(
                    DeviceFileManagementStatus.PROCESSING,
                    DeviceFileManagementStatus.WAITING_SYNC,
                    DeviceFileManagementStatus.COMPLETED,
                    DeviceFileManagementStatus.DELETING,
                )
}
