/*
 * Reads and writes the contents table, mostly scoped to one userId. The Flow queries emit again
 * whenever Room sees the table change, so screens stay current while the suspend queries give
 * one-time reads for sync code. Contents with a null folderId count as unassigned, and the folder
 * updates below move rows into or out of that state.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.model.ContentWithFileStorages
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ContentDao {
    @Transaction
    @Query("SELECT * FROM contents WHERE userId = :userId AND folderId = :folderId ORDER BY createdAtEpochMs DESC")
    fun observeByFolderId(userId: String, folderId: String): Flow<List<ContentEntity>>

    @Query("SELECT * FROM contents WHERE userId = :userId AND folderId IS NULL ORDER BY createdAtEpochMs DESC")
    fun observeUnassignedByUserId(userId: String): Flow<List<ContentEntity>>

    /**
     * Transaction keeps the content row and the related rows Room loads for
     * ContentWithFileStorages consistent; emits null when no row matches the user and id.
     */
    @Transaction
    @Query("SELECT * FROM contents WHERE userId = :userId AND id = :contentId LIMIT 1")
    fun observeContentWithFileStorages(userId: String, contentId: String): Flow<ContentWithFileStorages?>

    /**
     * Counts the same rows observeUnassignedByUserId lists, so the two stay in step.
     */
    @Query("SELECT COUNT(*) FROM contents WHERE userId = :userId AND folderId IS NULL")
    fun observeUnassignedCount(userId: String): Flow<Int>

    @Transaction
    @Query("SELECT * FROM contents WHERE userId = :userId AND id = :contentId LIMIT 1")
    suspend fun getContentWithFileStorages(userId: String, contentId: String): ContentWithFileStorages?

    @Query("SELECT * FROM contents WHERE userId = :userId AND id = :contentId LIMIT 1")
    suspend fun getById(userId: String, contentId: String): ContentEntity?

    @Query("SELECT * FROM contents WHERE userId = :userId AND serverContentId = :serverContentId LIMIT 1")
    suspend fun getByServerContentId(userId: String, serverContentId: String): ContentEntity?

    @Query("SELECT COUNT(*) FROM contents WHERE userId = :userId")
    suspend fun countByUserId(userId: String): Int

    /**
     * Rows still to upload (new, interrupted or failed, or edited after a sync); oldest first.
     */
    @Query("SELECT * FROM contents WHERE userId = :userId AND syncStatus IN ('LOCAL', 'SYNCING', 'SYNC_FAILED') ORDER BY createdAtEpochMs ASC")
    suspend fun listPendingUploads(userId: String): List<ContentEntity>

    /**
     * Inserts, or replaces the row whose primary key already exists.
     */
    @Upsert
    suspend fun upsert(item: ContentEntity)

    @Upsert
    suspend fun upsertAll(items: List<ContentEntity>)

    /**
     * Unlike the reads, this matches on id alone, for any userId.
     */
    @Query("DELETE FROM contents WHERE id = :contentId")
    suspend fun deleteById(contentId: String)

    @Query("DELETE FROM contents WHERE userId = :userId")
    suspend fun deleteByUserId(userId: String)

    @Query("DELETE FROM contents WHERE serverContentId = :serverContentId")
    suspend fun deleteByServerContentId(serverContentId: String)

    /**
     * A null folderId moves the listed contents back to unassigned, where the folderId IS NULL
     * queries pick them up.
     */
    @Query("UPDATE contents SET folderId = :folderId WHERE id IN (:contentIds)")
    suspend fun updateFolderIds(contentIds: List<String>, folderId: String?)

    /**
     * Detaches contents from the listed folders without deleting them.
     */
    @Query("UPDATE contents SET folderId = NULL WHERE folderId IN (:folderIds)")
    suspend fun clearFolderIds(folderIds: List<String>)

    /**
     * Feed is filtered by source (a null source keeps every row), newest first.
     */
    @Query("SELECT * FROM contents WHERE userId = :userId AND (:source IS NULL OR source = :source) ORDER BY createdAtEpochMs DESC")
    fun observeFeed(userId: String, source: String?): Flow<List<ContentEntity>>
}
