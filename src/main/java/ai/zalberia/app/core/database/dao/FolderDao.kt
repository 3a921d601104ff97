/*
 * Stores folders and pairs each with how many contents point to it. The count query reads the
 * contents table, so its Flow emits when either table changes. getAllIds and deleteNotIn let a
 * caller prune folders that are absent from a fresh list.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.FolderEntity
import ai.zalberia.app.core.database.model.FolderWithCount
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * localCount counts contents of every user whose folderId equals the folder id; a folder with
     * none gets 0.
     */
    @Transaction
    @Query("SELECT folders.*, (SELECT COUNT(*) FROM contents WHERE contents.folderId = folders.id) AS localCount FROM folders ORDER BY createdAtEpochMs DESC")
    fun observeFoldersWithCount(): Flow<List<FolderWithCount>>

    @Query("SELECT * FROM folders WHERE id = :folderId LIMIT 1")
    fun observeById(folderId: String): Flow<FolderEntity?>

    @Query("SELECT id FROM folders")
    suspend fun getAllIds(): List<String>

    @Query("SELECT * FROM folders WHERE id = :folderId LIMIT 1")
    suspend fun getById(folderId: String): FolderEntity?

    @Upsert
    suspend fun upsert(item: FolderEntity)

    @Upsert
    suspend fun upsertAll(items: List<FolderEntity>)

    @Query("DELETE FROM folders WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Keeps only the listed ids; with an empty list NOT IN matches every row, so all folders are
     * deleted.
     */
    @Query("DELETE FROM folders WHERE id NOT IN (:ids)")
    suspend fun deleteNotIn(ids: List<String>)

    @Query("DELETE FROM folders")
    suspend fun deleteAll()
}
