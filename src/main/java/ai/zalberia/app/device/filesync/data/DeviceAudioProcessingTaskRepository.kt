/*
 * Stores one audio processing task per source recording and moves it through the status strings
 * PREPARING, UPLOADING, COMPLETED and FAILED. upsertPreparingTask creates a task or resets it. The
 * mark methods and retry look up the stored row by source record id, write back a modified copy,
 * and do nothing when no row exists. observeTasks streams a user's rows as domain objects. It
 * hides the HANDING_OFF rows and the stale COMPLETED rows that cleanupTransientTasks deletes, and
 * every write stamps updatedAtEpochMs with the current time that those checks compare against.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.database.dao.DeviceAudioProcessingTaskDao
import ai.zalberia.app.core.database.entity.DeviceAudioProcessingTaskEntity
import ai.zalberia.app.device.filesync.domain.DeviceAudioProcessingTask
import ai.zalberia.app.device.filesync.domain.DeviceAudioProcessingTaskStatus
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DeviceAudioProcessingTaskRepository(
    private val database: ZalberiaDatabase,
) {
    private val dao = database.deviceAudioProcessingTaskDao()
    /**
     * A completed task stays visible for about one second after its last update. For example, a
     * row updated at 10_000 is hidden once the current time passes 11_000.
     */
    private val completedTaskRetentionMillis = 1_000L

    // Hides handed-off tasks and completed tasks older than the retention window.
    fun observeTasks(userId: String): Flow<List<DeviceAudioProcessingTask>> =
        dao.observeByUserId(userId).map { rows ->
            val now = System.currentTimeMillis()
            // The filter runs only when the DAO flow emits, so a completed row stays in the list
            // until some later emission finds it too old.
            rows
                .filterNot { row ->
                    when (DeviceAudioProcessingTaskStatus.fromRaw(row.status)) {
                        DeviceAudioProcessingTaskStatus.HANDING_OFF -> true
                        // The comparison is strict, so a row exactly 1_000 ms old is still shown.
                        DeviceAudioProcessingTaskStatus.COMPLETED ->
                            now - row.updatedAtEpochMs > completedTaskRetentionMillis
                        else -> false
                    }
                }
                .map { it.toDomain() }
        }

    suspend fun upsertPreparingTask(
        userId: String,
        sourceRecordId: String,
        deviceId: String,
        deviceDisplayName: String?,
        remoteFileName: String,
        localAudioPath: String,
        audioDurationSec: Double?,
    ) {
        // Reusing the existing id and creation time keeps a task's identity when the same source
        // record is prepared again.
        val existing = dao.getBySourceRecordId(sourceRecordId)
        val now = System.currentTimeMillis()
        // All job results are cleared, and progress starts at 0.05 rather than zero.
        dao.upsert(
            DeviceAudioProcessingTaskEntity(
                id = existing?.id ?: UUID.randomUUID().toString(),
                userId = userId,
                sourceRecordId = sourceRecordId,
                deviceId = deviceId,
                deviceDisplayNameSnapshot = deviceDisplayName,
                remoteFileName = remoteFileName,
                localAudioPath = localAudioPath,
                audioDurationSec = audioDurationSec,
                status = "PREPARING",
                progress = 0.05,
                enhancementJobId = null,
                enhancementStage = null,
                failureMessage = null,
                contentId = null,
                createdAtEpochMs = existing?.createdAtEpochMs ?: now,
                updatedAtEpochMs = now,
            ),
        )
    }

    suspend fun markUploading(sourceRecordId: String, progress: Double) {
        // A missing row is silently ignored, here and in every later method that looks up by
        // source record id.
        val existing = dao.getBySourceRecordId(sourceRecordId) ?: return
        // Progress is clamped to the range 0 to 1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        dao.upsert(
            existing.copy(
                status = "UPLOADING",
                progress = progress.coerceIn(0.0, 1.0),
                failureMessage = null,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun markCompleted(
        sourceRecordId: String,
        contentId: String,
        enhancementJobId: String? = null,
        enhancementStage: String? = null,
    ) {
        val existing = dao.getBySourceRecordId(sourceRecordId) ?: return
        // A null enhancement argument keeps the previously stored value instead of erasing it.
        dao.upsert(
            existing.copy(
                status = "COMPLETED",
                progress = 1.0,
                enhancementJobId = enhancementJobId ?: existing.enhancementJobId,
                enhancementStage = enhancementStage ?: existing.enhancementStage,
                failureMessage = null,
                contentId = contentId,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun markFailed(sourceRecordId: String, failureMessage: String?) {
        val existing = dao.getBySourceRecordId(sourceRecordId) ?: return
        // Progress is left untouched, so a failed task still records how far it got.
        dao.upsert(
            existing.copy(
                status = "FAILED",
                failureMessage = failureMessage,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun retry(sourceRecordId: String) {
        val existing = dao.getBySourceRecordId(sourceRecordId) ?: return
        // This reset matches upsertPreparingTask, but the device, file and creation fields of the
        // stored row stay as they were.
        dao.upsert(
            existing.copy(
                status = "PREPARING",
                progress = 0.05,
                enhancementJobId = null,
                enhancementStage = null,
                failureMessage = null,
                contentId = null,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * HANDING_OFF rows are deleted whatever their age. COMPLETED rows go only when updated before
     * nowEpochMs minus the retention window, for example before 4_000 when nowEpochMs is 5_000.
     */
    suspend fun cleanupTransientTasks(nowEpochMs: Long = System.currentTimeMillis()) {
        dao.deleteByStatus("HANDING_OFF")
        dao.deleteByStatusUpdatedBefore(
            status = "COMPLETED",
            updatedBeforeEpochMs = nowEpochMs - completedTaskRetentionMillis,
        )
    }

    suspend fun remove(sourceRecordId: String) {
        // The row is deleted whatever its status.
        dao.deleteBySourceRecordId(sourceRecordId)
    }

    /**
     * The raw status string is parsed through fromRaw, and the stored display-name snapshot
     * becomes deviceDisplayName.
     */
    private fun DeviceAudioProcessingTaskEntity.toDomain(): DeviceAudioProcessingTask =
        DeviceAudioProcessingTask(
            id = id,
            userId = userId,
            sourceRecordId = sourceRecordId,
            deviceId = deviceId,
            deviceDisplayName = deviceDisplayNameSnapshot,
            remoteFileName = remoteFileName,
            localAudioPath = localAudioPath,
            audioDurationSec = audioDurationSec,
            status = DeviceAudioProcessingTaskStatus.fromRaw(status),
            progress = progress,
            enhancementJobId = enhancementJobId,
            enhancementStage = enhancementStage,
            failureMessage = failureMessage,
            contentId = contentId,
            createdAtEpochMs = createdAtEpochMs,
            updatedAtEpochMs = updatedAtEpochMs,
        )
}
