/*
 * Stores one audio processing task per row, keyed for lookup by the source record it came from.
 * Lists come newest-updated first, with createdTs breaking ties. The delete methods prune by
 * source record or by status, optionally only tasks older than a cutoff.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.DeviceAudioProcessingTaskEntity
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceAudioProcessingTaskDao {
    /**
     * Two tasks with the same updatedTs are ordered by createdTs, newer first.
     */
    @Query("SELECT * FROM device_audio_processing_tasks WHERE userId = :userId ORDER BY updatedTs DESC, createdTs DESC")
    fun observeByUserId(userId: String): Flow<List<DeviceAudioProcessingTaskEntity>>

    @Query("SELECT * FROM device_audio_processing_tasks WHERE userId = :userId ORDER BY updatedTs DESC, createdTs DESC")
    suspend fun listByUserId(userId: String): List<DeviceAudioProcessingTaskEntity>

    @Query("SELECT * FROM device_audio_processing_tasks WHERE sourceRecordId = :sourceRecordId LIMIT 1")
    suspend fun getBySourceRecordId(sourceRecordId: String): DeviceAudioProcessingTaskEntity?

    @Upsert
    suspend fun upsert(item: DeviceAudioProcessingTaskEntity)

    /**
     * Removes the task tied to one source record, for example when that record goes away.
     */
    @Query(
        "DELETE FROM device_audio_processing_tasks " +
            "WHERE sourceRecordId = :sourceRecordId"
    )
    suspend fun deleteBySourceRecordId(sourceRecordId: String)

    /**
     * The cutoff is strict: with updatedBeforeEpochMs 1000, a task updated at 999 is deleted and
     * one at 1000 is kept.
     */
    @Query(
        "DELETE FROM device_audio_processing_tasks " +
            "WHERE status = :status AND updatedTs < :updatedBeforeEpochMs"
    )
    suspend fun deleteByStatusUpdatedBefore(status: String, updatedBeforeEpochMs: Long)

    /**
     * Status matches exact text, so the string must equal the stored value.
     */
    @Query(
        "DELETE FROM device_audio_processing_tasks " +
            "WHERE status = :status"
    )
    suspend fun deleteByStatus(status: String)
}
