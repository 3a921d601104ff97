package ai.zalberia.app.device.filesync.domain

/**
 * Whether the record still needs work on the device before the session may end.
 */
internal fun requiresRemoteFileWorkBeforeEndingSession(record: DeviceFileSyncRecord): Boolean = when {
    // Remote source cleanup is still outstanding for a visible record that was either
    // requested for deletion or has reached its local checkpoint.
    !record.hasRemoteSourceCleanupSucceeded &&
        record.disposition != DeviceFileSyncDisposition.IGNORED &&
        record.disposition != DeviceFileSyncDisposition.HIDDEN &&
        (record.disposition == DeviceFileSyncDisposition.DELETE_REQUESTED ||
            record.hasReachedLocalCheckpoint) -> true
    // Inactive records that passed the cleanup check above never hold the session, whatever their
    // management status.
    record.disposition != DeviceFileSyncDisposition.ACTIVE -> false
    // Active records: only statuses with device work in progress keep the session open.
    else -> when (record.managementStatus) {
        // Statuses where the device is still sending, queued for, or deleting a file keep the
        // session open.
        DeviceFileManagementStatus.WAITING,
        DeviceFileManagementStatus.TRANSFERRING,
        DeviceFileManagementStatus.WAITING_DEVICE,
        DeviceFileManagementStatus.DELETING -> true
        // Every status is listed without an else branch, so adding a new status forces a decision
        // here.
        DeviceFileManagementStatus.RECORDING,
        DeviceFileManagementStatus.PROCESSING,
        DeviceFileManagementStatus.WAITING_SYNC,
        DeviceFileManagementStatus.COMPLETED,
        DeviceFileManagementStatus.ISSUE,
        DeviceFileManagementStatus.DELETED,
        DeviceFileManagementStatus.IGNORED -> false
    }
}
