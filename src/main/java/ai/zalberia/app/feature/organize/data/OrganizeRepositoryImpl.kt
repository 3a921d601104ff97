/*
 * Keeps a local Room cache of folders and their content links in step with a remote folder
 * service. Observers read only from the DAOs and map each emitted row list into domain models.
 * Every method that calls the remote waits for that call before touching local tables, so an
 * exception from the remote leaves the cache as it was. Folder records returned by the remote pass
 * through toEntity and are upserted. A folder removed by deleteFolder, or found missing in
 * refreshFolders, has its folderId cleared from linked content, so that content appears in the
 * unassigned queries.
 */
package ai.zalberia.app.feature.organize.data

import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.database.entity.FolderEntity
import ai.zalberia.app.core.network.FolderRemoteDataSource
import ai.zalberia.app.core.network.model.FolderSummary
import ai.zalberia.app.feature.organize.domain.OrganizeRepository
import ai.zalberia.app.feature.organize.domain.model.FolderContentItem
import ai.zalberia.app.feature.organize.domain.model.FolderItem
import ai.zalberia.app.feature.organize.domain.model.isUnassignedFolderId
import ai.zalberia.app.feature.recent.domain.model.ContentType
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Network-first CRUD over folders. Writes go to the remote first and the returned
 * records are cached in Room, which serves all reads.
 */
class OrganizeRepositoryImpl(
    private val database: ZalberiaDatabase,
    private val remote: FolderRemoteDataSource,
) : OrganizeRepository {

    /**
     * Joins each folder with a locally counted content total. The local count wins when it is
     * positive; otherwise the server's cached count is used, and 0 when that is null. For example,
     * localCount 3 with server 10 gives 3; localCount 0 with server 5 gives 5; localCount 0 with
     * server null gives 0.
     */
    override fun observeFolders(): Flow<List<FolderItem>> =
        database.folderDao().observeFoldersWithCount().map { rows ->
            rows.map { row ->
                val folder = row.folder
                // isSystem is left false here.
                FolderItem(
                    id = folder.id,
                    title = folder.title,
                    color = folder.color,
                    emoji = folder.emoji,
                    orderIndex = folder.orderIndex,
                    indexMarkdown = folder.indexMarkdown,
                    createdAtEpochMs = folder.createdAtEpochMs,
                    updatedAtEpochMs = folder.updatedAtEpochMs,
                    contentCount = if (row.localCount > 0) row.localCount else folder.contentCount ?: 0,
                    isSystem = false,
                )
            }
        }

    /**
     * Emits null while no row with this id is cached. Unlike observeFolders, contentCount here
     * comes only from the stored server count, so the two flows can report different counts for
     * the same folder.
     */
    override fun observeFolder(folderId: String): Flow<FolderItem?> =
        database.folderDao().observeById(folderId).map { folder ->
            folder?.let {
                FolderItem(
                    id = it.id,
                    title = it.title,
                    color = it.color,
                    emoji = it.emoji,
                    orderIndex = it.orderIndex,
                    indexMarkdown = it.indexMarkdown,
                    createdAtEpochMs = it.createdAtEpochMs,
                    updatedAtEpochMs = it.updatedAtEpochMs,
                    contentCount = it.contentCount ?: 0,
                    isSystem = false,
                )
            }
        }

    override fun observeFolderContents(userId: String, folderId: String): Flow<List<FolderContentItem>> {
        // The unassigned sentinel id selects the folderId-is-null query, so it is never looked up
        // as a real folder id.
        val flow = if (isUnassignedFolderId(folderId)) {
            database.contentDao().observeUnassignedByUserId(userId)
        } else {
            database.contentDao().observeByFolderId(userId, folderId)
        }
        // Each DAO emission is remapped, and the stored content type string is parsed through
        // ContentType.fromApi.
        return flow.map { rows ->
            rows.map { row ->
                FolderContentItem(
                    id = row.id,
                    title = row.title,
                    indexSummary = row.indexSummary,
                    extractedText = row.extractedText,
                    rawTextContent = row.rawTextContent,
                    audioFileName = row.audioFileName,
                    contentType = ContentType.fromApi(row.contentType),
                    createdAtEpochMs = row.createdAtEpochMs,
                    updatedAtEpochMs = row.updatedAtEpochMs,
                )
            }
        }
    }

    override fun observeUnassignedCount(userId: String): Flow<Int> =
        database.contentDao().observeUnassignedCount(userId)

    override suspend fun refreshFolders() = withContext(Dispatchers.IO) {
        val folderDao = database.folderDao()
        val contentDao = database.contentDao()
        // Captured before the fetch so removals can be worked out by comparing the old cached ids
        // with the new remote ids.
        val previousIds = folderDao.getAllIds().toSet()
        val summaries = remote.fetchFolders()
        val entities = summaries.map { it.toEntity() }
        val remoteIds = summaries.map { it.id }

        // Any id we knew before that is no longer in the response is a folder deleted
        // elsewhere. Its linked contents lose their folderId so they stay reachable via
        // "Unassigned" (`folderId IS NULL`); the content itself is never deleted.
        val removedIds = previousIds - remoteIds.toSet()

        // Upsert and prune run in one transaction, so observers never see new rows mixed with
        // folders that are about to be pruned.
        database.withTransaction {
            folderDao.upsertAll(entities)
            // An empty remote list prunes all local folders.
            if (remoteIds.isEmpty()) {
                folderDao.deleteAll()
            } else {
                folderDao.deleteNotIn(remoteIds)
            }
        }

        // NULL the orphaned folderId for every cached item of a folder that's gone, so it
        // shows under "Unassigned". Mirrors `deleteFolder`'s local cleanup.
        if (removedIds.isNotEmpty()) {
            // Runs after the transaction has committed. For example, previous ids {a, b, c} and
            // remote ids {a, c} give removed {b}, so only b's content loses its folderId.
            contentDao.clearFolderIds(removedIds.toList())
        }
    }

    /**
     * A title that is blank after trimming is dropped silently, with no remote call. "  Notes " is
     * sent as "Notes".
     */
    override suspend fun createFolder(title: String) {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        val created = remote.createFolder(title = trimmed)
        database.folderDao().upsert(created.toEntity())
    }

    override suspend fun renameFolder(folderId: String, newTitle: String) {
        val trimmed = newTitle.trim()
        if (trimmed.isEmpty()) return
        // The cached row supplies the fields that are not being changed, so they are sent back
        // unchanged. If the folder is not cached, they go out as null.
        val current = database.folderDao().getById(folderId)
        val updated = remote.updateFolder(
            folderId = folderId,
            title = trimmed,
            indexMarkdown = current?.indexMarkdown,
            color = current?.color,
            emoji = current?.emoji,
            order = current?.orderIndex,
        )
        database.folderDao().upsert(updated.toEntity())
    }

    override suspend fun updateDescription(folderId: String, description: String) {
        // Unlike the title in renameFolder, the description is neither trimmed nor checked for
        // emptiness. If the folder is not cached, the title is also sent as null.
        val current = database.folderDao().getById(folderId)
        // sends the current title/color/emoji/order plus the new indexMarkdown.
        val updated = remote.updateFolder(
            folderId = folderId,
            title = current?.title,
            indexMarkdown = description,
            color = current?.color,
            emoji = current?.emoji,
            order = current?.orderIndex,
        )
        database.folderDao().upsert(updated.toEntity())
    }

    /**
     * The local rows are removed only after the remote delete returns.
     */
    override suspend fun deleteFolder(folderId: String) {
        remote.deleteFolder(folderId)
        database.folderDao().deleteByIds(listOf(folderId))
        // drop the now-dangling folderId locally so linked contents show under
        // "Unassigned" immediately.
        database.contentDao().clearFolderIds(listOf(folderId))
    }

    /**
     * An empty id list returns without any remote call. The target id goes to the remote as given,
     * even when it is the unassigned sentinel.
     */
    override suspend fun moveContents(contentIds: List<String>, targetFolderId: String?) {
        if (contentIds.isEmpty()) return
        remote.moveContents(contentIds, targetFolderId)
        // reflect the move locally for instant reads; Unfiled is stored as no folder.
        database.contentDao().updateFolderIds(contentIds, targetFolderId?.takeUnless(::isUnassignedFolderId))
    }

    /**
     * Single-item variant: remote first, then the same local update, with folderId stored exactly
     * as passed in.
     */
    override suspend fun setContentFolder(contentId: String, folderId: String?) {
        remote.setContentFolder(contentId, folderId)
        database.contentDao().updateFolderIds(listOf(contentId), folderId)
    }

    override suspend fun generateDescription(folderId: String) {
        // adopt the folder record returned by the server.
        val updated = remote.generateDescription(folderId)
        database.folderDao().upsert(updated.toEntity())
    }

    /**
     * The arguments are positional, so they must follow FolderEntity's constructor parameter
     * order. Reordering either side could swap fields of the same type without a compile error.
     */
    private fun FolderSummary.toEntity(): FolderEntity = FolderEntity(
        id,
        title,
        color,
        emoji,
        order,
        indexMarkdown,
        createdAtEpochMs,
        updatedAtEpochMs,
        contentCount,
    )

}
