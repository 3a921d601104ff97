/*
 * Keeps file storage rows that belong to contents by contentId and records each file's local
 * download progress. Rows are upserted from content data, removed per content or by id, and
 * patched in place as downloads run.
 */
package ai.zalberia.app.core.database.dao

import ai.zalberia.app.core.database.entity.FileStorageEntity
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface FileStorageDao {
    /**
     * Ids with no row are omitted, and the result order is not tied to the input order.
     */
    @Query("SELECT * FROM file_storages WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<FileStorageEntity>

    @Query("SELECT * FROM file_storages WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): FileStorageEntity?

    @Query("SELECT * FROM file_storages WHERE contentId = :contentId")
    suspend fun listByContentId(contentId: String): List<FileStorageEntity>

    @Upsert
    suspend fun upsert(item: FileStorageEntity)

    @Upsert
    suspend fun upsertAll(items: List<FileStorageEntity>)

    /**
     * Clears every file row of one content, for example before storing a fresh set.
     */
    @Query("DELETE FROM file_storages WHERE contentId = :contentId")
    suspend fun deleteByContentId(contentId: String)

    @Query("DELETE FROM file_storages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * All three columns are overwritten, so a null localPath or error clears the stored value.
     */
    @Query("UPDATE file_storages SET localPath = :localPath, downloadState = :state, downloadError = :error WHERE id = :id")
    suspend fun updateDownloadState(id: String, localPath: String?, state: String, error: String?)
}
