/*
 * Keeps one sync state row per user, read by userId and replaced whole by upsert; get returns null
 * before the first upsert.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.SyncStateEntity
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SyncStateDao {
    @Query("SELECT * FROM sync_state WHERE userId = :userId LIMIT 1")
    suspend fun get(userId: String): SyncStateEntity?

    @Upsert
    suspend fun upsert(state: SyncStateEntity)
}
