/*
 * Keeps the local table of per-file sync records for files found on a Bluetooth device, and moves
 * each row through transfer, import, processing and remote-deletion states. Each single-record
 * mutator keyed by recordId reads the row with getById, returns silently if it is absent, copies
 * it with new fields and writes it back with upsert. The bulk passes (reconcileRemoteFiles,
 * markWaitingForDevice, refreshLinkedContentStatuses) collect only the rows they change and write
 * them with one upsertAll. After import, the linked content row from contentDao decides the state.
 * The observe methods turn stored rows into domain records, per-device summaries and progress
 * snapshots.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.database.dao.ContentDao
import ai.zalberia.app.core.database.dao.DeviceFileSyncRecordDao
import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.DeviceFileSyncRecordEntity
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.filesync.ble.BluetoothRemoteFile
import ai.zalberia.app.device.filesync.domain.DeviceFileManagementStatus
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDisposition
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncFailureKind
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressStage
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncStatus
import ai.zalberia.app.device.filesync.domain.batchRelevant
import ai.zalberia.app.device.filesync.domain.stableDeviceFileSyncRecordId
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Holds no in-memory state of its own. Every answer reflects what the DAOs return at call time,
 * and every change is a whole-row upsert of an entity copied from the stored one.
 */
class DeviceFileSyncRepository(
    private val database: ZalberiaDatabase
) {
    /**
     * Both DAOs are fetched once, at construction, and reused for every call.
     */
    private val dao: DeviceFileSyncRecordDao = database.deviceFileSyncRecordDao()
    private val contentDao: ContentDao = database.contentDao()

    suspend fun listDeviceRecords(
        deviceId: String
    ): List<DeviceFileSyncRecord> {
        return dao.listByDeviceId(deviceId).map { it.toDomain() }
    }

    suspend fun listUserRecords(
        userId: String
    ): List<DeviceFileSyncRecord> {
        return dao.listByUserId(userId).map { it.toDomain() }
    }

    fun observeDeviceRecords(
        deviceId: String
    ): Flow<List<DeviceFileSyncRecord>> {
        // Re-maps every emission of the DAO flow, so each database change that reaches this query
        // produces a freshly converted list.
        return dao.observeByDeviceId(deviceId).map { records ->
            records.map { it.toDomain() }
        }
    }

    fun observeDeviceSummary(
        deviceId: String,
        deviceName: String?
    ): Flow<DeviceFileSyncDeviceSummary> {
        // The summary is rebuilt from scratch on every emission. deviceName only matters when no
        // visible record carries a display-name snapshot.
        return observeDeviceRecords(deviceId).map { records ->
            buildDeviceSummary(
                deviceId = deviceId,
                deviceName = deviceName,
                records = records
            )
        }
    }

    fun observeActiveSnapshots(
        userId: String
    ): Flow<List<DeviceFileSyncProgressSnapshot>> {
        // Watches every record of the user across all devices, so one emission can yield several
        // snapshots, at most one per device. flowOn moves the upstream collection, the conversion
        // and the snapshot building onto Dispatchers.Default instead of the collector's context.
        return dao.observeByUserId(userId)
            .map { records -> records.map { it.toDomain() } }
            .map { records ->
                buildProgressSnapshots(records)
            }
            .flowOn(Dispatchers.Default)
    }

    suspend fun markIgnored(recordId: String) {
        // An unknown id is a silent no-op; callers get no signal that nothing was written.
        val existing = dao.getById(recordId) ?: return
        // Sets both status and disposition to IGNORED while leaving the failure fields and
        // progress as stored. The IGNORED status alone is enough for refreshLinkedContentStatuses
        // to skip the row.
        dao.upsert(
            existing.copy(
                status = DeviceFileSyncStatus.IGNORED.name,
                disposition = DeviceFileSyncDisposition.IGNORED.name,
                updatedAtEpochMs = System.currentTimeMillis()
            )
        )
    }

    suspend fun requestDelete(recordId: String) {
        val existing = dao.getById(recordId) ?: return
        // Sets disposition to DELETE_REQUESTED, which alone qualifies the row for
        // listDeletionCandidates even before a local checkpoint. Any earlier failure is cleared,
        // and progress is kept.
        dao.upsert(
            existing.copy(
                status = DeviceFileSyncStatus.DELETE_REQUESTED.name,
                disposition = DeviceFileSyncDisposition.DELETE_REQUESTED.name,
                failureKind = DeviceFileSyncFailureKind.NONE.name,
                failureMessage = null,
                updatedAtEpochMs = System.currentTimeMillis()
            )
        )
    }

    suspend fun markMissingRemoteRecordHidden(
        recordId: String,
        failureMessage: String?,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // HIDDEN disposition takes the row out of missing-file handling in reconcileRemoteFiles,
        // out of markWaitingForDevice and out of refreshLinkedContentStatuses. Progress is pinned
        // at 0.0 rather than null.
        dao.upsert(
            existing.copy(
                status = DeviceFileSyncStatus.FAILED.name,
                disposition = DeviceFileSyncDisposition.HIDDEN.name,
                failureKind = DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND.name,
                failureMessage = failureMessage,
                progress = 0.0,
                updatedAtEpochMs = updatedAtEpochMs
            )
        )
    }

    suspend fun listDeletionCandidates(
        deviceId: String,
        remoteFileNames: Set<String>
    ): List<DeviceFileSyncRecord> {
        // An empty listing short-circuits without reading the database, so nothing can be a
        // candidate.
        if (remoteFileNames.isEmpty()) {
            return emptyList()
        }
        // A record is a candidate only if it passes every filter: it is visible; deletion was
        // requested or it has reached a local checkpoint; cleanup has not yet succeeded; its file
        // is still in the device listing; and it is not mid-transfer. Sorting by remote file name
        // gives callers a stable order.
        return dao.listByDeviceId(deviceId)
            .asSequence()
            .map { it.toDomain() }
            .filter(DeviceFileSyncRecord::isVisibleToUser)
            .filter { record ->
                record.disposition == DeviceFileSyncDisposition.DELETE_REQUESTED ||
                    record.hasReachedLocalCheckpoint
            }
            .filter { record ->
                !record.hasRemoteSourceCleanupSucceeded
            }
            .filter { record -> record.remoteFileName in remoteFileNames }
            .filter { record ->
                record.status != DeviceFileSyncStatus.TRANSFERRING
            }
            .sortedBy { it.remoteFileName }
            .toList()
    }

    suspend fun markRemoteSourceCleanupStarted(
        recordId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // Moves the row to DELETING with progress 1.0, stamps the attempt time and clears the
        // previous error. Disposition is left as is, so a DELETE_REQUESTED row keeps that
        // disposition while deleting.
        val existing = dao.getById(recordId) ?: return
        dao.upsert(
            existing.copy(
                status = DeviceFileSyncStatus.DELETING.name,
                progress = 1.0,
                remoteSourceDeleteAttemptedAtEpochMs = updatedAtEpochMs,
                remoteSourceDeleteLastError = null,
                updatedAtEpochMs = updatedAtEpochMs
            )
        )
    }

    suspend fun markRemoteSourceCleanupSucceeded(
        recordId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        val existingRecord = existing.toDomain()
        // Deletion was requested before the file ever reached a local checkpoint, so there is no
        // local content to fall back to. The row simply ends as DELETED with ACTIVE disposition
        // and the deletion time recorded.
        if (
            existing.disposition == DeviceFileSyncDisposition.DELETE_REQUESTED.name &&
            !existingRecord.hasReachedLocalCheckpoint
        ) {
            dao.upsert(
                existing.copy(
                    status = DeviceFileSyncStatus.DELETED.name,
                    disposition = DeviceFileSyncDisposition.ACTIVE.name,
                    failureKind = DeviceFileSyncFailureKind.NONE.name,
                    failureMessage = null,
                    progress = 1.0,
                    remoteSourceDeletedAtEpochMs = updatedAtEpochMs,
                    remoteSourceDeleteAttemptedAtEpochMs = updatedAtEpochMs,
                    remoteSourceDeleteLastError = null,
                    updatedAtEpochMs = updatedAtEpochMs
                )
            )
            return
        }
        // Otherwise the status, failure and progress come from the linked content via
        // resolveStateAfterRemoteSourceCleanup. The disposition returns to ACTIVE.
        val resolvedState = resolveStateAfterRemoteSourceCleanup(existing)
        // remoteSourceDeletedAtEpochMs is set here, which later makes refreshLinkedContentStatuses
        // take its preserveCleanupMetadata path and makes reconcileRemoteFiles ignore the row when
        // its file is missing. For example, with updatedAtEpochMs 1000 and content updated at
        // 1500, the row is stored with 1500.
        dao.upsert(
            existing.copy(
                status = resolvedState.status.name,
                disposition = DeviceFileSyncDisposition.ACTIVE.name,
                failureKind = resolvedState.failureKind.name,
                failureMessage = resolvedState.failureMessage,
                progress = resolvedState.progress,
                remoteSourceDeletedAtEpochMs = updatedAtEpochMs,
                remoteSourceDeleteAttemptedAtEpochMs = updatedAtEpochMs,
                remoteSourceDeleteLastError = null,
                updatedAtEpochMs = max(updatedAtEpochMs, resolvedState.updatedAtEpochMs)
            )
        )
    }

    suspend fun markRemoteSourceCleanupDeferred(
        recordId: String,
        failureMessage: String?,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        val existingRecord = existing.toDomain()
        // Same early-deletion case as in markRemoteSourceCleanupSucceeded. Here the row stays
        // DELETE_REQUESTED in both status and disposition, with the error kept in
        // remoteSourceDeleteLastError, so a later cleanup attempt can pick it up again.
        if (
            existing.disposition == DeviceFileSyncDisposition.DELETE_REQUESTED.name &&
            !existingRecord.hasReachedLocalCheckpoint
        ) {
            val pendingProgress = 1.0
            dao.upsert(
                existing.copy(
                    status = DeviceFileSyncStatus.DELETE_REQUESTED.name,
                    disposition = DeviceFileSyncDisposition.DELETE_REQUESTED.name,
                    progress = pendingProgress,
                    remoteSourceDeleteAttemptedAtEpochMs = updatedAtEpochMs,
                    remoteSourceDeleteLastError = failureMessage,
                    updatedAtEpochMs = updatedAtEpochMs
                )
            )
            return
        }
        // Unlike the success path, disposition is not reset and remoteSourceDeletedAtEpochMs is
        // not set. Only status, failure fields and progress follow the linked content, while the
        // deferral reason is stored as the last delete error.
        val resolvedState = resolveStateAfterRemoteSourceCleanup(existing)
        dao.upsert(
            existing.copy(
                status = resolvedState.status.name,
                failureKind = resolvedState.failureKind.name,
                failureMessage = resolvedState.failureMessage,
                progress = resolvedState.progress,
                remoteSourceDeleteAttemptedAtEpochMs = updatedAtEpochMs,
                remoteSourceDeleteLastError = failureMessage,
                updatedAtEpochMs = max(updatedAtEpochMs, resolvedState.updatedAtEpochMs)
            )
        )
    }

    suspend fun markTransferStarted(
        recordId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // Restarting a transfer wipes any previous failure and resets progress to 0.0. Because
        // contentId is left untouched, a row without content now matches
        // shouldRecoverStaleTransfer until content is attached.
        val next = existing.copy(
            status = DeviceFileSyncStatus.TRANSFERRING.name,
            failureKind = DeviceFileSyncFailureKind.NONE.name,
            failureMessage = null,
            progress = 0.0,
            updatedAtEpochMs = updatedAtEpochMs
        )
        dao.upsert(next)
        logSyncDebug(
            "transfer-state started " +
                "device=${next.deviceId} " +
                "file=${next.remoteFileName} " +
                "recordId=${next.id} " +
                "progress=${next.progress} " +
                "updatedAt=${next.updatedAtEpochMs}"
        )
    }

    suspend fun markTransferProgress(
        recordId: String,
        progress: Double,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // Out-of-range values are clamped before storing, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        // The log shows the clamped value truncated to a whole percent.
        val safeProgress = progress.coerceIn(0.0, 1.0)
        // Every progress update also forces the status back to TRANSFERRING and clears failure
        // fields, so a late progress call after a failure overwrites that failure.
        val next = existing.copy(
            status = DeviceFileSyncStatus.TRANSFERRING.name,
            failureKind = DeviceFileSyncFailureKind.NONE.name,
            failureMessage = null,
            progress = safeProgress,
            updatedAtEpochMs = updatedAtEpochMs
        )
        dao.upsert(next)
        logSyncDebug(
            "transfer-state progress " +
                "device=${next.deviceId} " +
                "file=${next.remoteFileName} " +
                "recordId=${next.id} " +
                "progress=${percentText(safeProgress)} " +
                "updatedAt=${next.updatedAtEpochMs}"
        )
    }

    suspend fun attachImportedContent(
        recordId: String,
        contentId: String,
        localFilePath: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // Linking contentId moves the row to PROCESSING with full progress. From then on
        // refreshLinkedContentStatuses can follow the content, and shouldRecoverStaleTransfer no
        // longer applies because contentId is non-null.
        val next = existing.copy(
            status = DeviceFileSyncStatus.PROCESSING.name,
            failureKind = DeviceFileSyncFailureKind.NONE.name,
            failureMessage = null,
            progress = 1.0,
            contentId = contentId,
            localFilePath = localFilePath,
            updatedAtEpochMs = updatedAtEpochMs
        )
        dao.upsert(next)
        logSyncDebug(
            "transfer-state imported " +
                "device=${next.deviceId} " +
                "file=${next.remoteFileName} " +
                "recordId=${next.id} " +
                "contentId=$contentId " +
                "updatedAt=${next.updatedAtEpochMs}"
        )
    }

    suspend fun markTransferFailure(
        recordId: String,
        failureKind: DeviceFileSyncFailureKind,
        failureMessage: String?,
        updatedAtEpochMs: Long = System.currentTimeMillis(),
        status: DeviceFileSyncStatus = DeviceFileSyncStatus.FAILED
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // status defaults to FAILED, but callers may record the failure under another status.
        // Progress becomes null rather than 0.0, so percentText logs it as "null".
        val next = existing.copy(
            status = status.name,
            failureKind = failureKind.name,
            failureMessage = failureMessage,
            progress = null,
            updatedAtEpochMs = updatedAtEpochMs
        )
        dao.upsert(next)
        logSyncDebug(
            "transfer-state failed " +
                "device=${next.deviceId} " +
                "file=${next.remoteFileName} " +
                "recordId=${next.id} " +
                "nextStatus=${next.status} " +
                "failureKind=${next.failureKind} " +
                "failureMessage=${next.failureMessage ?: "<none>"} " +
                "updatedAt=${next.updatedAtEpochMs}"
        )
    }

    suspend fun markQueuedForRetry(
        recordId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // An unknown id does nothing.
        val existing = dao.getById(recordId) ?: return
        // Clears failure and progress and puts the row back to QUEUED. Disposition, contentId and
        // cleanup timestamps are kept.
        dao.upsert(
            existing.copy(
                status = DeviceFileSyncStatus.QUEUED.name,
                failureKind = DeviceFileSyncFailureKind.NONE.name,
                failureMessage = null,
                progress = null,
                updatedAtEpochMs = updatedAtEpochMs
            )
        )
    }

    suspend fun refreshLinkedContentStatuses(
        userId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // Walks every record of the user and returns only rows whose stored state differs from the
        // state derived from their linked content. Rows that need no change map to null and are
        // dropped.
        val updatedRecords = dao.listByUserId(userId).mapNotNull { existing ->
            val status = DeviceFileSyncStatus.fromRaw(existing.status)
            val disposition = DeviceFileSyncDisposition.fromRaw(existing.disposition)
            val existingRecord = existing.toDomain()
            // HIDDEN, IGNORED and DELETED rows are never revived by content changes.
            if (
                disposition == DeviceFileSyncDisposition.HIDDEN ||
                disposition == DeviceFileSyncDisposition.IGNORED ||
                status == DeviceFileSyncStatus.IGNORED ||
                status == DeviceFileSyncStatus.DELETED
            ) {
                return@mapNotNull null
            }
            // Rows without a contentId, or whose content row no longer exists for this user, are
            // left untouched.
            val contentId = existing.contentId ?: return@mapNotNull null
            val content = contentDao.getById(userId, contentId) ?: return@mapNotNull null
            // The call time serves as the fallback timestamp, so the resolved updatedAt is at
            // least updatedAtEpochMs.
            val resolvedState = resolveStateFromLinkedContent(
                content = content,
                fallbackUpdatedAtEpochMs = updatedAtEpochMs
            )
            // Deletion was requested before a local checkpoint, so content state must not
            // overwrite the deletion intent. DELETING is kept, any other status becomes
            // DELETE_REQUESTED, and only progress and the local path follow the content.
            if (
                disposition == DeviceFileSyncDisposition.DELETE_REQUESTED &&
                !existingRecord.hasReachedLocalCheckpoint
            ) {
                val nextStatus = when (status) {
                    DeviceFileSyncStatus.DELETING -> DeviceFileSyncStatus.DELETING
                    else -> DeviceFileSyncStatus.DELETE_REQUESTED
                }
                val nextUpdatedAt = maxOf(updatedAtEpochMs, content.updatedAtEpochMs)
                // The row is written only when a compared field actually changed. updatedAt is not
                // compared, so repeated refreshes do not rewrite an unchanged row.
                if (
                    existing.status != nextStatus.name ||
                    existing.disposition != disposition.name ||
                    existing.localFilePath != content.localAudioPath ||
                    existing.progress != 1.0
                ) {
                    return@mapNotNull existing.copy(
                        status = nextStatus.name,
                        disposition = disposition.name,
                        progress = 1.0,
                        localFilePath = content.localAudioPath,
                        updatedAtEpochMs = nextUpdatedAt
                    )
                }
                return@mapNotNull null
            }
            // A row whose remote file is already deleted takes its whole state from resolvedState
            // and returns to ACTIVE disposition.
            val preserveCleanupMetadata = existing.remoteSourceDeletedAtEpochMs != null
            // Content that is SYNCED, COMPLETED and READY automatically flips the disposition to
            // DELETE_REQUESTED, making the row a deletion candidate. A disposition that is already
            // DELETE_REQUESTED is never downgraded.
            val nextDisposition = when {
                preserveCleanupMetadata -> DeviceFileSyncDisposition.ACTIVE
                disposition == DeviceFileSyncDisposition.DELETE_REQUESTED -> disposition
                content.syncStatus == "SYNCED" &&
                    content.processingStatus == "COMPLETED" &&
                    content.processingStage == "READY" -> {
                    DeviceFileSyncDisposition.DELETE_REQUESTED
                }
                else -> disposition
            }
            // Checks run in order. For example, content that is SYNCED, COMPLETED and READY with a
            // local path, on a PROCESSING row with ACTIVE disposition, gives DELETE_REQUESTED
            // disposition and DELETE_REQUESTED status. A row already DELETE_REQUESTED or DELETING
            // keeps that status even if the content later becomes unsynced, because that case is
            // checked before the sync check.
            val nextStatus = if (preserveCleanupMetadata) {
                resolvedState.status
            } else when {
                content.localAudioPath.isNullOrBlank() -> DeviceFileSyncStatus.FAILED
                nextDisposition == DeviceFileSyncDisposition.DELETE_REQUESTED &&
                    status in setOf(
                        DeviceFileSyncStatus.DELETE_REQUESTED,
                        DeviceFileSyncStatus.DELETING
                    ) -> status
                content.syncStatus != "SYNCED" -> DeviceFileSyncStatus.WAITING_SYNC
                content.processingStatus == "COMPLETED" &&
                    content.processingStage == "READY" -> {
                    DeviceFileSyncStatus.DELETE_REQUESTED
                }
                else -> DeviceFileSyncStatus.PROCESSING
            }
            // Outside the preserve path, FAILED can only come from a blank local audio path, so
            // LOCAL_FILE_MISSING is the only failure kind set here.
            val failureKind = if (preserveCleanupMetadata) {
                resolvedState.failureKind.name
            } else if (nextStatus == DeviceFileSyncStatus.FAILED) {
                DeviceFileSyncFailureKind.LOCAL_FILE_MISSING.name
            } else {
                DeviceFileSyncFailureKind.NONE.name
            }
            val failureMessage = if (preserveCleanupMetadata) {
                resolvedState.failureMessage
            } else if (nextStatus == DeviceFileSyncStatus.FAILED) {
                "Local audio file is missing"
            } else {
                null
            }
            // Progress is null for FAILED and 1.0 for every other derived status, matching
            // resolveStateFromLinkedContent.
            val progress = if (preserveCleanupMetadata) {
                resolvedState.progress
            } else if (nextStatus == DeviceFileSyncStatus.FAILED) {
                null
            } else {
                1.0
            }
            // resolvedState already includes the call time and the content's updatedAt, so this
            // takes the later of the two.
            val nextUpdatedAt = maxOf(
                updatedAtEpochMs,
                resolvedState.updatedAtEpochMs
            )
            // The six fields compared are exactly the ones this pass may change. A row is
            // rewritten only if at least one differs.
            if (
                existing.status != nextStatus.name ||
                existing.disposition != nextDisposition.name ||
                existing.localFilePath != content.localAudioPath ||
                existing.failureKind != failureKind ||
                existing.failureMessage != failureMessage ||
                existing.progress != progress
            ) {
                existing.copy(
                    status = nextStatus.name,
                    disposition = nextDisposition.name,
                    failureKind = failureKind,
                    failureMessage = failureMessage,
                    progress = progress,
                    localFilePath = content.localAudioPath,
                    updatedAtEpochMs = nextUpdatedAt
                )
            } else {
                null
            }
        }
        // Skips the write entirely when nothing changed.
        if (updatedRecords.isNotEmpty()) {
            dao.upsertAll(updatedRecords)
        }
    }

    suspend fun upsertDiscoveredFile(
        userId: String,
        device: DeviceInfo,
        remoteFileName: String,
        remoteFileSizeBytes: Long?,
        batchId: String? = null,
        status: DeviceFileSyncStatus = DeviceFileSyncStatus.QUEUED
    ) {
        // A single timestamp is used for updatedAt and, for a new row, createdAt.
        val now = System.currentTimeMillis()
        // Looks up by device and remote file name rather than by id, so a re-discovered file
        // updates its existing row.
        val existing = dao.getByDeviceAndRemoteFile(
            deviceId = device.id,
            remoteFileName = remoteFileName
        )
        // The status argument always replaces the stored status, and remoteFileSizeBytes is
        // replaced even when null. batchId falls back to the stored one only when the argument is
        // null. Disposition, failure, progress, content link, cleanup fields and createdAt carry
        // over from the existing row.
        dao.upsert(
            DeviceFileSyncRecordEntity(
                id = existing?.id ?: stableDeviceFileSyncRecordId(device.id, remoteFileName),
                userId = userId,
                deviceId = device.id,
                deviceDisplayNameSnapshot = device.displayName,
                remoteFileName = remoteFileName,
                remoteFileSizeBytes = remoteFileSizeBytes,
                status = status.name,
                disposition = existing?.disposition ?: DeviceFileSyncDisposition.ACTIVE.name,
                failureKind = existing?.failureKind ?: DeviceFileSyncFailureKind.NONE.name,
                failureMessage = existing?.failureMessage,
                progress = existing?.progress,
                batchId = batchId ?: existing?.batchId,
                contentId = existing?.contentId,
                localFilePath = existing?.localFilePath,
                remoteSourceDeletedAtEpochMs = existing?.remoteSourceDeletedAtEpochMs,
                remoteSourceDeleteAttemptedAtEpochMs = existing?.remoteSourceDeleteAttemptedAtEpochMs,
                remoteSourceDeleteLastError = existing?.remoteSourceDeleteLastError,
                createdAtEpochMs = existing?.createdAtEpochMs ?: now,
                updatedAtEpochMs = now
            )
        )
    }

    suspend fun reconcileRemoteFiles(
        userId: String,
        device: DeviceInfo,
        remoteFiles: List<BluetoothRemoteFile>,
        batchId: String?,
        seenAtEpochMs: Long = System.currentTimeMillis(),
        reconcileMissing: Boolean = true
    ) {
        // All existing rows for the device are read once. Rows are indexed by file name, and if
        // two rows share a name the later one wins.
        val existingRecords = dao.listByDeviceId(device.id)
        val existingByRemoteFile = existingRecords.associateBy { it.remoteFileName }
        // A linked set keeps listing order while giving fast membership tests in the missing-file
        // pass below.
        val seenFileNames = remoteFiles.mapTo(linkedSetOf()) { it.name }
        // Each listed file produces one entity, new or updated, and every one of them is written
        // even if unchanged.
        val reconciledRecords = remoteFiles.map { remoteFile ->
            val existing = existingByRemoteFile[remoteFile.name]
            // A listed file whose row is ACTIVE, TRANSFERRING and has no content is treated as an
            // interrupted transfer and re-queued.
            val recoverTransferredState = existing?.shouldRecoverStaleTransfer() ?: false
            if (recoverTransferredState) {
                val staleRecord = checkNotNull(existing)
                logSyncDebug(
                    "reconcile recovered stale-transfer " +
                        "device=${device.id} " +
                        "file=${staleRecord.remoteFileName} " +
                        "recordId=${staleRecord.id} " +
                        "progress=${percentText(staleRecord.progress)} " +
                        "updatedAt=${staleRecord.updatedAtEpochMs} " +
                        "nextStatus=QUEUED"
                )
            }
            // Rows that are past transfer, mid-transfer with content, being deleted or ignored
            // keep their status. Any other status, including FAILED, WAITING_DEVICE and DELETED,
            // goes back to QUEUED when the file shows up in the listing again.
            val nextStatus = when {
                existing == null -> DeviceFileSyncStatus.QUEUED
                recoverTransferredState -> DeviceFileSyncStatus.QUEUED
                existing.status in setOf(
                    DeviceFileSyncStatus.COMPLETED.name,
                    DeviceFileSyncStatus.PROCESSING.name,
                    DeviceFileSyncStatus.WAITING_SYNC.name,
                    DeviceFileSyncStatus.TRANSFERRING.name,
                    DeviceFileSyncStatus.DELETE_REQUESTED.name,
                    DeviceFileSyncStatus.DELETING.name,
                    DeviceFileSyncStatus.IGNORED.name
                ) -> {
                    DeviceFileSyncStatus.fromRaw(existing.status)
                }
                else -> DeviceFileSyncStatus.QUEUED
            }
            // A re-queued row loses its failure, message and progress. A kept status keeps them as
            // stored.
            val nextFailureKind = when {
                nextStatus == DeviceFileSyncStatus.QUEUED -> DeviceFileSyncFailureKind.NONE.name
                existing == null -> DeviceFileSyncFailureKind.NONE.name
                else -> existing.failureKind ?: DeviceFileSyncFailureKind.NONE.name
            }
            val nextFailureMessage = when {
                nextStatus == DeviceFileSyncStatus.QUEUED -> null
                existing == null -> null
                else -> existing.failureMessage
            }
            val nextProgress = when {
                nextStatus == DeviceFileSyncStatus.QUEUED -> null
                existing == null -> null
                else -> existing.progress
            }
            // remoteFileSizeBytes comes from the stored row, so a new row has null size. batchId
            // is always replaced by the argument, even when that is null.
            DeviceFileSyncRecordEntity(
                id = existing?.id ?: stableDeviceFileSyncRecordId(
                    deviceId = device.id,
                    remoteFileName = remoteFile.name
                ),
                userId = userId,
                deviceId = device.id,
                deviceDisplayNameSnapshot = device.displayName,
                remoteFileName = remoteFile.name,
                remoteFileSizeBytes = existing?.remoteFileSizeBytes,
                status = nextStatus.name,
                disposition = existing?.disposition ?: DeviceFileSyncDisposition.ACTIVE.name,
                failureKind = nextFailureKind,
                failureMessage = nextFailureMessage,
                progress = nextProgress,
                batchId = batchId,
                contentId = existing?.contentId,
                localFilePath = existing?.localFilePath,
                remoteSourceDeletedAtEpochMs = existing?.remoteSourceDeletedAtEpochMs,
                remoteSourceDeleteAttemptedAtEpochMs = existing?.remoteSourceDeleteAttemptedAtEpochMs,
                remoteSourceDeleteLastError = existing?.remoteSourceDeleteLastError,
                createdAtEpochMs = existing?.createdAtEpochMs ?: seenAtEpochMs,
                updatedAtEpochMs = seenAtEpochMs
            )
        }.toMutableList()
        // The missing pass only looks at rows whose file is absent from the listing, that are not
        // HIDDEN, and whose remote file has not already been recorded as deleted.
        if (reconcileMissing) {
            existingRecords
                .filter { existing ->
                    existing.remoteFileName !in seenFileNames &&
                        existing.disposition != DeviceFileSyncDisposition.HIDDEN.name &&
                        existing.remoteSourceDeletedAtEpochMs == null
                }
                .forEach { existing ->
                    val existingStatus = DeviceFileSyncStatus.fromRaw(existing.status)
                    val dispositionValue = DeviceFileSyncDisposition.fromRaw(existing.disposition)
                    val existingRecord = existing.toDomain()
                    // A file that vanished from the device while deletion was pending counts as removed remotely.
                    if (
                        dispositionValue == DeviceFileSyncDisposition.DELETE_REQUESTED &&
                        existingStatus in setOf(
                            DeviceFileSyncStatus.DELETE_REQUESTED,
                            DeviceFileSyncStatus.DELETING
                        )
                    ) {
                        // Mirrors markRemoteSourceCleanupSucceeded. Before a local checkpoint the
                        // row ends as DELETED; after one, its state follows the linked content. In
                        // both cases seenAtEpochMs is the deletion time.
                        val deletedRecord = if (!existingRecord.hasReachedLocalCheckpoint) {
                            existing.copy(
                                status = DeviceFileSyncStatus.DELETED.name,
                                disposition = DeviceFileSyncDisposition.ACTIVE.name,
                                failureKind = DeviceFileSyncFailureKind.NONE.name,
                                failureMessage = null,
                                progress = 1.0,
                                remoteSourceDeletedAtEpochMs = seenAtEpochMs,
                                remoteSourceDeleteAttemptedAtEpochMs = seenAtEpochMs,
                                remoteSourceDeleteLastError = null,
                                updatedAtEpochMs = seenAtEpochMs
                            )
                        } else {
                            val resolvedState = resolveStateAfterRemoteSourceCleanup(existing)
                            existing.copy(
                                status = resolvedState.status.name,
                                disposition = DeviceFileSyncDisposition.ACTIVE.name,
                                failureKind = resolvedState.failureKind.name,
                                failureMessage = resolvedState.failureMessage,
                                progress = resolvedState.progress,
                                remoteSourceDeletedAtEpochMs = seenAtEpochMs,
                                remoteSourceDeleteAttemptedAtEpochMs = seenAtEpochMs,
                                remoteSourceDeleteLastError = null,
                                updatedAtEpochMs = max(seenAtEpochMs, resolvedState.updatedAtEpochMs)
                            )
                        }
                        reconciledRecords += deletedRecord
                        return@forEach
                    }
                    // Rows that had not finished transferring, or had failed, become
                    // WAITING_DEVICE. Only FAILED keeps its failure kind and message. Absent rows
                    // in any other status, such as COMPLETED, PROCESSING or TRANSFERRING, are left
                    // unchanged and not written.
                    if (
                        existingStatus in setOf(
                            DeviceFileSyncStatus.PENDING_DISCOVERY,
                            DeviceFileSyncStatus.QUEUED,
                            DeviceFileSyncStatus.RECORDING,
                            DeviceFileSyncStatus.WAITING_DEVICE,
                            DeviceFileSyncStatus.FAILED
                        )
                    ) {
                        reconciledRecords += existing.copy(
                            status = DeviceFileSyncStatus.WAITING_DEVICE.name,
                            progress = null,
                            failureKind = if (
                                existingStatus == DeviceFileSyncStatus.FAILED
                            ) {
                                existing.failureKind
                            } else {
                                DeviceFileSyncFailureKind.NONE.name
                            },
                            failureMessage = if (
                                existingStatus == DeviceFileSyncStatus.FAILED
                            ) {
                                existing.failureMessage
                            } else {
                                null
                            },
                            updatedAtEpochMs = seenAtEpochMs
                        )
                    }
                }
        }
        // Every listed file adds an entity, so this write is skipped only when the listing is
        // empty and no missing row changed.
        if (reconciledRecords.isNotEmpty()) {
            dao.upsertAll(reconciledRecords)
        }
    }

    suspend fun markWaitingForDevice(
        deviceId: String,
        updatedAtEpochMs: Long = System.currentTimeMillis()
    ) {
        // Rewrites the device's non-hidden rows that have not reached transfer, plus interrupted
        // transfers, as WAITING_DEVICE with null progress.
        val updatedRecords = dao.listByDeviceId(deviceId).mapNotNull { existing ->
            val status = DeviceFileSyncStatus.fromRaw(existing.status)
            val shouldRecoverTransfer = existing.shouldRecoverStaleTransfer()
            // Rows already WAITING_DEVICE are outside the exclusion set, so each call rewrites
            // them and refreshes their updatedAt. For example, a FAILED row keeps its failure kind
            // but becomes WAITING_DEVICE.
            if (
                existing.disposition != DeviceFileSyncDisposition.HIDDEN.name &&
                (
                    shouldRecoverTransfer ||
                        status !in setOf(
                            DeviceFileSyncStatus.COMPLETED,
                            DeviceFileSyncStatus.PROCESSING,
                            DeviceFileSyncStatus.TRANSFERRING,
                            DeviceFileSyncStatus.WAITING_SYNC,
                            DeviceFileSyncStatus.DELETE_REQUESTED,
                            DeviceFileSyncStatus.DELETING,
                            DeviceFileSyncStatus.DELETED,
                            DeviceFileSyncStatus.IGNORED
                        )
                    )
            ) {
                // An interrupted transfer also has its failure fields cleared. Other rows keep
                // theirs.
                if (shouldRecoverTransfer) {
                    logSyncDebug(
                        "waiting-device recovered stale-transfer " +
                            "device=$deviceId " +
                            "file=${existing.remoteFileName} " +
                            "recordId=${existing.id} " +
                            "progress=${percentText(existing.progress)} " +
                            "updatedAt=${existing.updatedAtEpochMs}"
                    )
                    return@mapNotNull existing.copy(
                        status = DeviceFileSyncStatus.WAITING_DEVICE.name,
                        failureKind = DeviceFileSyncFailureKind.NONE.name,
                        failureMessage = null,
                        progress = null,
                        updatedAtEpochMs = updatedAtEpochMs
                    )
                }
                existing.copy(
                    status = DeviceFileSyncStatus.WAITING_DEVICE.name,
                    progress = null,
                    updatedAtEpochMs = updatedAtEpochMs
                )
            } else {
                null
            }
        }
        // Avoids an empty upsertAll when no row qualifies.
        if (updatedRecords.isEmpty()) {
            return
        }
        dao.upsertAll(updatedRecords)
    }

    /**
     * Computes device-level counts from visible records only. If all records are hidden, the
     * counts are zero, latestStatus is null, and the name falls back to deviceName or the literal
     * default.
     */
    internal fun buildDeviceSummary(
        deviceId: String,
        deviceName: String?,
        records: List<DeviceFileSyncRecord>
    ): DeviceFileSyncDeviceSummary {
        if (records.isEmpty()) {
            return DeviceFileSyncDeviceSummary.empty(deviceId, deviceName)
        }
        val visibleRecords = records.filter { it.isVisibleToUser }
        // PROCESSING and WAITING_SYNC are not in this set, so they are not counted as active.
        val currentStatuses = setOf(
            DeviceFileManagementStatus.WAITING,
            DeviceFileManagementStatus.RECORDING,
            DeviceFileManagementStatus.TRANSFERRING,
            DeviceFileManagementStatus.WAITING_DEVICE,
            DeviceFileManagementStatus.DELETING
        )
        // The name comes from the first visible record that has a display-name snapshot, then
        // deviceName, then the literal default. latestStatus is the status of the most recently
        // updated visible record.
        return DeviceFileSyncDeviceSummary(
            deviceId = deviceId,
            deviceName = visibleRecords.firstNotNullOfOrNull { it.deviceDisplayNameSnapshot }
                ?: deviceName
                ?: "Zalberia Device",
            activeCount = visibleRecords.count { it.managementStatus in currentStatuses },
            completedCount = visibleRecords.count { it.countsTowardBatchCompletion },
            issueCount = visibleRecords.count { it.managementStatus == DeviceFileManagementStatus.ISSUE },
            trackedCount = visibleRecords.size,
            latestStatus = visibleRecords.maxByOrNull { it.updatedAtEpochMs }?.managementStatus
        )
    }

    /**
     * Builds at most one snapshot per device from visible, batch-relevant records and drops
     * devices where nothing is left to report.
     */
    internal fun buildProgressSnapshots(
        records: List<DeviceFileSyncRecord>
    ): List<DeviceFileSyncProgressSnapshot> {
        if (records.isEmpty()) {
            return emptyList()
        }
        return records
            .filter { it.isVisibleToUser }
            .groupBy(DeviceFileSyncRecord::deviceId)
            .mapNotNull { (_, deviceRecords) ->
                val relevantRecords = deviceRecords.filter { it.batchRelevant }
                if (relevantRecords.isEmpty()) {
                    return@mapNotNull null
                }
                // The batch with the most records on this device is the one reported.
                val dominantBatchId = relevantRecords
                    .mapNotNull { it.batchId }
                    .groupingBy { it }
                    .eachCount()
                    .maxByOrNull { it.value }
                    ?.key
                // When no record has a batchId, unfinished records are combined with those whose
                // status is COMPLETED. distinctBy applies to both branches and removes a record
                // that lands in both lists.
                val batchScopedRecords = if (dominantBatchId != null) {
                    relevantRecords.filter { it.batchId == dominantBatchId }
                } else {
                    val unfinished = relevantRecords.filterNot { it.isFinalState }
                    val readyTail = relevantRecords.filter { it.managementStatus == DeviceFileManagementStatus.COMPLETED }
                    unfinished + readyTail
                }
                    .distinctBy { it.id }
                if (batchScopedRecords.isEmpty()) {
                    return@mapNotNull null
                }
                // IGNORED and DELETED records do not count toward the total. A scope made only of
                // those yields no snapshot.
                val expectedCount = batchScopedRecords.count {
                    it.managementStatus != DeviceFileManagementStatus.IGNORED &&
                        it.managementStatus != DeviceFileManagementStatus.DELETED
                }
                if (expectedCount == 0) {
                    return@mapNotNull null
                }
                val completedCount = batchScopedRecords.count { it.countsTowardBatchCompletion }
                // The current file is the unfinished record whose stage has the lowest
                // sortPriority. On a tie, the first in scope order wins.
                val activeRecord = batchScopedRecords
                    .filterNot { it.countsTowardBatchCompletion }
                    .minByOrNull { it.managementStatus.stage().sortPriority }
                // The active record's stage wins. With no active record, a fully counted batch
                // shows WAITING.
                val nextStage = activeRecord?.managementStatus?.stage() ?: if (completedCount >= expectedCount) {
                    DeviceFileSyncProgressStage.WAITING
                } else {
                    DeviceFileSyncProgressStage.ISSUE
                }
                // Logging happens only while something is in flight, to keep finished batches
                // quiet.
                if (
                    activeRecord != null ||
                    batchScopedRecords.any { it.managementStatus == DeviceFileManagementStatus.TRANSFERRING }
                ) {
                    logSyncDebug(
                        "snapshot device=${batchScopedRecords.first().deviceId} " +
                            "stage=${nextStage.label} " +
                            "progress=$completedCount/$expectedCount " +
                            "percent=${percentText(activeRecord?.progress)} " +
                            "current=${activeRecord?.remoteFileName ?: "<none>"}:${activeRecord?.managementStatus?.label ?: "<none>"}:${percentText(activeRecord?.progress)} " +
                            "records=${batchScopedRecords.joinToString(" | ") { it.snapshotSummary() }}"
                    )
                }
                // The 1-based position of the file in progress, capped at the total. For example,
                // 2 of 5 completed gives index 3, 5 of 5 gives 5, and 6 completed against a total
                // of 5 is capped to 5.
                val completedStageCount = (completedCount + if (completedCount < expectedCount) 1 else 0)
                    .coerceAtMost(expectedCount)
                // Records are listed newest first, and the stored progress is clamped again before
                // display.
                DeviceFileSyncProgressSnapshot(
                    deviceId = batchScopedRecords.first().deviceId,
                    deviceName = batchScopedRecords.firstNotNullOfOrNull { it.deviceDisplayNameSnapshot } ?: "Zalberia Device",
                    records = batchScopedRecords.sortedByDescending { it.updatedAtEpochMs },
                    stage = nextStage,
                    completedCount = completedCount,
                    totalCount = expectedCount,
                    currentIndex = completedStageCount,
                    issueCount = batchScopedRecords.count { it.managementStatus == DeviceFileManagementStatus.ISSUE },
                    currentFileProgress = activeRecord?.progress?.coerceIn(0.0, 1.0),
                    lastUpdatedAtEpochMs = batchScopedRecords.maxOf { it.updatedAtEpochMs }
                )
            }
            .sortedWith(
                compareBy<DeviceFileSyncProgressSnapshot> { it.stage.sortPriority }
                    .thenByDescending { it.lastUpdatedAtEpochMs }
            )
    }

    /**
     * Copies every field and parses the three stored enum strings with fromRaw. Declared as a
     * member extension, so it can only be called with this repository in scope.
     */
    internal fun DeviceFileSyncRecordEntity.toDomain(): DeviceFileSyncRecord {
        return DeviceFileSyncRecord(
            id = id,
            userId = userId,
            deviceId = deviceId,
            deviceDisplayNameSnapshot = deviceDisplayNameSnapshot,
            remoteFileName = remoteFileName,
            remoteFileSizeBytes = remoteFileSizeBytes,
            status = DeviceFileSyncStatus.fromRaw(status),
            disposition = DeviceFileSyncDisposition.fromRaw(disposition),
            failureKind = DeviceFileSyncFailureKind.fromRaw(failureKind),
            failureMessage = failureMessage,
            progress = progress,
            batchId = batchId,
            contentId = contentId,
            localFilePath = localFilePath,
            remoteSourceDeletedAtEpochMs = remoteSourceDeletedAtEpochMs,
            remoteSourceDeleteAttemptedAtEpochMs = remoteSourceDeleteAttemptedAtEpochMs,
            remoteSourceDeleteLastError = remoteSourceDeleteLastError,
            createdAtEpochMs = createdAtEpochMs,
            updatedAtEpochMs = updatedAtEpochMs
        )
    }

    /**
     * Looks up the content only when the record has a contentId. No contentId or no matching row
     * gives null content, which resolves to PROCESSING stamped with the record's own updatedAt.
     */
    private suspend fun resolveStateAfterRemoteSourceCleanup(
        record: DeviceFileSyncRecordEntity
    ): LinkedContentStateResolution {
        val content = record.contentId?.let { contentId ->
            contentDao.getById(record.userId, contentId)
        }
        return resolveStateFromLinkedContent(
            content = content,
            fallbackUpdatedAtEpochMs = record.updatedAtEpochMs
        )
    }

    /**
     * Checks run in order: no content gives PROCESSING; blank local audio path gives FAILED; not
     * SYNCED gives WAITING_SYNC; COMPLETED and READY gives COMPLETED; anything else gives
     * PROCESSING. Every branch with content uses the later of the fallback time and the content's
     * updatedAt.
     */
    private fun resolveStateFromLinkedContent(
        content: ContentEntity?,
        fallbackUpdatedAtEpochMs: Long
    ): LinkedContentStateResolution {
        if (content == null) {
            return LinkedContentStateResolution(
                status = DeviceFileSyncStatus.PROCESSING,
                failureKind = DeviceFileSyncFailureKind.NONE,
                failureMessage = null,
                progress = 1.0,
                updatedAtEpochMs = fallbackUpdatedAtEpochMs
            )
        }
        if (content.localAudioPath.isNullOrBlank()) {
            return LinkedContentStateResolution(
                status = DeviceFileSyncStatus.FAILED,
                failureKind = DeviceFileSyncFailureKind.LOCAL_FILE_MISSING,
                failureMessage = "Local audio file is missing",
                progress = null,
                updatedAtEpochMs = max(fallbackUpdatedAtEpochMs, content.updatedAtEpochMs)
            )
        }
        if (content.syncStatus != "SYNCED") {
            return LinkedContentStateResolution(
                status = DeviceFileSyncStatus.WAITING_SYNC,
                failureKind = DeviceFileSyncFailureKind.NONE,
                failureMessage = null,
                progress = 1.0,
                updatedAtEpochMs = max(fallbackUpdatedAtEpochMs, content.updatedAtEpochMs)
            )
        }
        return if (
            content.processingStatus == "COMPLETED" &&
            content.processingStage == "READY"
        ) {
            LinkedContentStateResolution(
                status = DeviceFileSyncStatus.COMPLETED,
                failureKind = DeviceFileSyncFailureKind.NONE,
                failureMessage = null,
                progress = 1.0,
                updatedAtEpochMs = max(fallbackUpdatedAtEpochMs, content.updatedAtEpochMs)
            )
        } else {
            LinkedContentStateResolution(
                status = DeviceFileSyncStatus.PROCESSING,
                failureKind = DeviceFileSyncFailureKind.NONE,
                failureMessage = null,
                progress = 1.0,
                updatedAtEpochMs = max(fallbackUpdatedAtEpochMs, content.updatedAtEpochMs)
            )
        }
    }

    /**
     * RECORDING shares the WAITING_DEVICE stage, and five statuses collapse into WAITING. As a
     * when-expression over the enum with no else, adding a constant to DeviceFileManagementStatus
     * will not compile until it is mapped here.
     */
    private fun DeviceFileManagementStatus.stage(): DeviceFileSyncProgressStage {
        return when (this) {
            DeviceFileManagementStatus.TRANSFERRING -> DeviceFileSyncProgressStage.TRANSFERRING
            DeviceFileManagementStatus.PROCESSING -> DeviceFileSyncProgressStage.PROCESSING
            DeviceFileManagementStatus.WAITING_SYNC -> DeviceFileSyncProgressStage.WAITING_SYNC
            DeviceFileManagementStatus.WAITING_DEVICE -> DeviceFileSyncProgressStage.WAITING_DEVICE
            DeviceFileManagementStatus.RECORDING -> DeviceFileSyncProgressStage.WAITING_DEVICE
            DeviceFileManagementStatus.ISSUE -> DeviceFileSyncProgressStage.ISSUE
            DeviceFileManagementStatus.WAITING,
            DeviceFileManagementStatus.DELETING,
            DeviceFileManagementStatus.COMPLETED,
            DeviceFileManagementStatus.DELETED,
            DeviceFileManagementStatus.IGNORED -> DeviceFileSyncProgressStage.WAITING
        }
    }

    /**
     * Formats a record as name:label:percent:updatedAt for the snapshot debug log.
     */
    private fun DeviceFileSyncRecord.snapshotSummary(): String {
        return "${remoteFileName}:${managementStatus.label}:${percentText(progress)}:${updatedAtEpochMs}"
    }

    /**
     * Clamps, scales and truncates toward zero, so 0.999 prints as 99% and 1.5 as 100%. A null
     * progress prints as "null".
     */
    private fun percentText(progress: Double?): String {
        return progress?.let { "${(it.coerceIn(0.0, 1.0) * 100).toInt()}%" } ?: "null"
    }

    // A transfer left in TRANSFERRING without imported content was interrupted.
    private fun DeviceFileSyncRecordEntity.shouldRecoverStaleTransfer(): Boolean {
        // All three conditions must hold. A row that is HIDDEN or DELETE_REQUESTED, or that
        // already has a contentId, is never treated as stale.
        return disposition == DeviceFileSyncDisposition.ACTIVE.name &&
            status == DeviceFileSyncStatus.TRANSFERRING.name &&
            contentId == null
    }

    /**
     * Every message goes to BluetoothDeviceLogger.ui with a "sync-debug " prefix. The message
     * string is built before the call regardless of logging level.
     */
    private fun logSyncDebug(message: String) {
        BluetoothDeviceLogger.ui("sync-debug $message")
    }

    /**
     * The intermediate result of resolving a record against its linked content, applied field by
     * field onto the entity copy. Progress is null only together with FAILED.
     */
    private data class LinkedContentStateResolution(
        val status: DeviceFileSyncStatus,
        val failureKind: DeviceFileSyncFailureKind,
        val failureMessage: String?,
        val progress: Double?,
        val updatedAtEpochMs: Long
    )
}
