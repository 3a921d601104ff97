/*
 * Moves content between the local Room database and a remote sync service in both directions.
 * syncUpstream uploads each pending row's audio and image files, then sends a payload carrying the
 * returned file references and records the server id. syncDownstream pulls paged change sets
 * starting from a stored checkpoint, applies upserts and deletes locally, then saves a new
 * checkpoint. Both public entry points hold the same Mutex and run on the IO dispatcher, so an
 * upload run and a download run never overlap within one engine instance. The conversion helpers
 * map between entities and network models and keep local file paths and download state, which the
 * server models do not carry.
 */
package ai.zalberia.app.core.sync

import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.FileStorageEntity
import ai.zalberia.app.core.database.entity.SyncStateEntity
import ai.zalberia.app.core.network.SyncRemoteDataSource
import ai.zalberia.app.core.network.model.RemoteContent
import ai.zalberia.app.core.network.model.RemoteFileStorage
import ai.zalberia.app.core.network.model.SyncChange
import ai.zalberia.app.core.network.model.SyncContentPayload
import ai.zalberia.app.core.network.model.SyncFileReference
import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.net.URLConnection
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray

class SyncEngine(
    private val appContext: Context,
    private val database: ZalberiaDatabase,
    private val remote: SyncRemoteDataSource
) {
    /**
     * Serializes the two public sync methods. Mutex is not reentrant, so code that holds it must
     * not call either public method again.
     */
    private val mutex = Mutex()

    /**
     * Returns the number of rows uploaded without error. A null contentIds means every pending
     * row, and an empty set matches none. Example: with pending rows A, B and C and contentIds {A,
     * C}, B is skipped; if C then fails, the result is 1.
     */
    suspend fun syncUpstream(userId: String, contentIds: Set<String>? = null): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
        val contentDao = database.contentDao()
        var synced = 0

        contentDao.listPendingUploads(userId)
            .filter { contentIds == null || contentIds.contains(it.id) }
            .forEach { pending ->
                try {
                    uploadSingleContent(pending)
                    synced += 1
                } catch (error: Exception) {
                    // A failure marks only this row SYNC_FAILED with the error text, keeping edits
                    // made during the upload, and the loop goes on with the remaining pending rows.
                    contentDao.upsert(
                        (contentDao.getById(pending.userId, pending.id) ?: pending).copy(
                            syncStatus = "SYNC_FAILED",
                            processingError = error.message ?: "Upload failed",
                            updatedAtEpochMs = System.currentTimeMillis()
                        )
                    )
                }
            }

        synced
        }
    }

    /**
     * Makes at most maxPages fetch calls, each asking for up to pageSize changes, so the defaults
     * apply at most 2000 changes per run.
     */
    suspend fun syncDownstream(
        userId: String,
        pageSize: Int = 100,
        maxPages: Int = 20
    ): SyncStats = mutex.withLock {
        withContext(Dispatchers.IO) {
        val contentDao = database.contentDao()
        val syncStateDao = database.syncStateDao()

        val isEmptyLocal = contentDao.countByUserId(userId) == 0
        // With no local rows for the user, the saved checkpoint is ignored and the fetch starts
        // from null, so a cleared local store gets a full download.
        val checkpoint = syncStateDao.get(userId)?.lastServerTimeEpochMs.takeUnless { isEmptyLocal }

        // A null cursor requests the first page; later pages pass the cursor returned by the
        // previous page.
        var cursor: String? = null
        var pageIndex = 0
        var hasMore = true
        var processed = 0
        var latestServerTime: Long? = null

        while (hasMore && pageIndex < maxPages) {
            pageIndex += 1
            val page = remote.fetchChanges(
                lastSyncTimeEpochMs = checkpoint,
                cursor = cursor,
                limit = pageSize
            )

            // An empty page still records its server time before breaking, so the checkpoint moves
            // forward even when nothing changed.
            latestServerTime = page.serverTimeEpochMs
            if (page.changes.isEmpty()) {
                break
            }

            page.changes.forEach { change ->
                when (change) {
                    is SyncChange.Upsert -> applyUpsert(userId, change.content)
                    is SyncChange.Delete -> applyDelete(userId, change.contentId)
                }
                // Deletes count here too, including ones whose row was not found locally.
                processed += 1
            }

            cursor = page.nextCursor
            // Paging stops when the server reports no more changes or returns no cursor, even if
            // hasMore is true.
            hasMore = page.hasMore && cursor != null
            // A run stopped by maxPages checkpoints at its last applied change, not at the server
            // time, so the next run picks up the changes still left.
            if (hasMore) latestServerTime = page.changes.last().updatedAtEpochMs
        }

        // Stays null only when no page was fetched, for example when maxPages is 0 or less, and
        // then the stored checkpoint is left as it was.
        if (latestServerTime != null) {
            syncStateDao.upsert(
                SyncStateEntity(
                    userId = userId,
                    lastServerTimeEpochMs = latestServerTime,
                    updatedAtEpochMs = System.currentTimeMillis()
                )
            )
        }

        // pages counts fetch calls, including a final empty page.
        SyncStats(
            appliedChanges = processed,
            pages = pageIndex,
            serverTimeEpochMs = latestServerTime
        )
        }
    }

    /**
     * Any exception thrown here, whether from file upload, payload building or syncContent,
     * reaches syncUpstream's catch, which marks the row SYNC_FAILED.
     */
    private suspend fun uploadSingleContent(content: ContentEntity) {
        val contentDao = database.contentDao()

        val uploading = content.copy(
            syncStatus = "SYNCING",
            processingError = null,
            updatedAtEpochMs = System.currentTimeMillis()
        )
        // Written before any network call so that this exact copy is the baseline for the equality
        // check after the upload; it also clears any earlier error.
        contentDao.upsert(uploading)

        // A missing file throws at this point, before syncContent runs, so no payload is sent for
        // that row.
        val uploadedFiles = uploadAssociatedFiles(uploading)
        val payload = uploading.toSyncPayload(fileReferences = uploadedFiles)
        val syncResult = remote.syncContent(payload)

        // The stored row is read again, so edits made during the upload are kept with their own
        // status and only the server id is recorded on them.
        database.withTransaction {
            val current = contentDao.getById(uploading.userId, uploading.id)
            // Data-class equality compares every field, so any change to the row during the
            // upload, even just updatedAtEpochMs, counts as an edit.
            if (current != null && current != uploading) {
                contentDao.upsert(current.copy(serverContentId = syncResult.serverContentId))
            } else {
                contentDao.upsert(
                    uploading.copy(
                        serverContentId = syncResult.serverContentId,
                        syncStatus = "SYNCED",
                        lastSyncAtEpochMs = System.currentTimeMillis(),
                        updatedAtEpochMs = System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * Runs as one transaction. The content row, the removal of stale files and the file upserts
     * are applied together or not at all.
     */
    private suspend fun applyUpsert(userId: String, remoteContent: RemoteContent) {
        val contentDao = database.contentDao()
        val fileStorageDao = database.fileStorageDao()

        database.withTransaction {
            val existingByServer = contentDao.getByServerContentId(userId, remoteContent.id)
            // The remote serverContentId field is looked up as a local row id, which lets a row
            // created on this device be matched before it has a server id.
            val existingByLocal = remoteContent.serverContentId?.let { contentDao.getById(userId, it) }
            val existing = existingByServer ?: existingByLocal

            // Prefers the id of the existing row, then the remote serverContentId, then the remote
            // id, so a matched row keeps its local key.
            val localId = existing?.id ?: remoteContent.serverContentId ?: remoteContent.id
            contentDao.upsert(remoteContent.toEntity(localId = localId, previous = existing))

            // Blank ids are left out of the lookup and the stale check. The upsert below still
            // maps every remote file.
            val remoteFileIds = remoteContent.fileStorages.map { it.id }.filter { it.isNotBlank() }
            val existingFilesById = if (remoteFileIds.isEmpty()) {
                emptyList()
            } else {
                fileStorageDao.getByIds(remoteFileIds)
            }.associateBy { it.id }

            val previousFiles = fileStorageDao.listByContentId(localId)
            // Local files whose ids are missing from the remote list are stale. With an empty
            // remote list, every file stored for this content is removed from disk and from the
            // table.
            val stale = previousFiles.filterNot { remoteFileIds.contains(it.id) }
            if (stale.isNotEmpty()) {
                stale.forEach { staleFile ->
                    staleFile.localPath?.let { tryDeleteLocalFile(it) }
                }
                fileStorageDao.deleteByIds(stale.map { it.id })
            }

            // Local path, download state and download error are carried over from the stored row
            // with the same id. A new file starts as NOT_DOWNLOADED.
            val upsertFiles = remoteContent.fileStorages.map { file ->
                file.toEntity(contentId = localId, previous = existingFilesById[file.id])
            }
            if (upsertFiles.isNotEmpty()) {
                fileStorageDao.upsertAll(upsertFiles)
            }
        }
    }

    /**
     * Looks the row up by server id first, then by local id. An id that matches neither returns
     * quietly.
     */
    private suspend fun applyDelete(userId: String, serverContentId: String) {
        val contentDao = database.contentDao()
        val fileStorageDao = database.fileStorageDao()

        val existing = contentDao.getByServerContentId(userId, serverContentId)
            ?: contentDao.getById(userId, serverContentId)
            ?: return

        val files = fileStorageDao.listByContentId(existing.id)
        // Disk files are deleted before the transaction and outside it; only the table deletes are
        // grouped together.
        files.forEach { file ->
            file.localPath?.let { tryDeleteLocalFile(it) }
        }
        existing.localAudioPath?.let { tryDeleteLocalFile(it) }
        existing.localImagePath?.let { tryDeleteLocalFile(it) }

        database.withTransaction {
            fileStorageDao.deleteByContentId(existing.id)
            contentDao.deleteById(existing.id)
        }
    }

    /**
     * Uploads audio first, then image, so the result holds zero to two references in that order. A
     * null or blank path skips that file. A set path whose file is missing or empty throws and
     * fails the whole content upload.
     */
    private suspend fun uploadAssociatedFiles(content: ContentEntity): List<SyncFileReference> {
        val references = mutableListOf<SyncFileReference>()

        content.localAudioPath?.takeIf { it.isNotBlank() }?.let { audioPath ->
            val audioFile = File(audioPath)
            if (!audioFile.exists() || audioFile.length() <= 0L) {
                throw IllegalStateException("Missing local audio file")
            }
            // The stored file name wins; otherwise the name on disk is used, and it is also sent
            // as originalName.
            val fileName = content.audioFileName ?: audioFile.name
            val mimeType = inferMimeType(audioFile, fallback = "audio/m4a")
            val uploaded = remote.uploadFile(audioFile, fileName, mimeType)
            references.add(
                SyncFileReference(
                    fileName = uploaded.fileName,
                    fileSize = uploaded.fileSize,
                    mimeType = uploaded.mimeType,
                    originalName = fileName,
                    r2Key = uploaded.r2Key
                )
            )
        }

        content.localImagePath?.takeIf { it.isNotBlank() }?.let { imagePath ->
            val imageFile = File(imagePath)
            if (!imageFile.exists() || imageFile.length() <= 0L) {
                throw IllegalStateException("Missing local image file")
            }
            val fileName = content.imageFileName ?: imageFile.name
            val mimeType = inferMimeType(imageFile, fallback = "image/jpeg")
            val uploaded = remote.uploadFile(imageFile, fileName, mimeType)
            references.add(
                SyncFileReference(
                    fileName = uploaded.fileName,
                    fileSize = uploaded.fileSize,
                    mimeType = uploaded.mimeType,
                    originalName = fileName,
                    r2Key = uploaded.r2Key
                )
            )
        }

        return references
    }

    /**
     * tagsJson must be a JSON array. A malformed value makes the JSONArray constructor throw,
     * which fails this row's upload. Blank tags are dropped, and a list left empty becomes null.
     * Example: ["work","","ideas"] gives [work, ideas], while [""] gives null.
     */
    private fun ContentEntity.toSyncPayload(fileReferences: List<SyncFileReference>): SyncContentPayload = SyncContentPayload(
        clientContentId = id,
        title = title,
        extractedText = extractedText,
        source = source,
        contentType = contentType,
        rawTextContent = rawTextContent,
        polishedText = polishedText,
        audioFileName = audioFileName,
        audioDuration = audioDurationSec,
        audioFileSize = audioFileSize,
        imageFileName = imageFileName,
        imageWidth = imageWidth,
        imageHeight = imageHeight,
        imageFileSize = imageFileSize,
        tags = tagsJson?.takeIf { it.isNotBlank() }?.let {
            JSONArray(it).let { jsonArray ->
                buildList {
                    for (index in 0 until jsonArray.length()) {
                        jsonArray.optString(index)
                            .takeIf { tag -> tag.isNotBlank() }
                            ?.let(::add)
                    }
                }.takeIf { tags -> tags.isNotEmpty() }
            }
        },
        createdAt = Instant.ofEpochMilli(createdAtEpochMs).toString(),
        updatedAt = Instant.ofEpochMilli(updatedAtEpochMs).toString(),
        lastSyncAt = lastSyncAtEpochMs?.let { Instant.ofEpochMilli(it).toString() },
        fileStorages = fileReferences.ifEmpty { null }
    )

    /**
     * The remote id becomes serverContentId under the chosen local id. Local audio and image paths
     * come only from the previous row, a missing syncStatus becomes SYNCED, and tags are written
     * back as a JSON array string.
     */
    private fun RemoteContent.toEntity(localId: String, previous: ContentEntity?): ContentEntity = ContentEntity(
        id = localId,
        userId = userId,
        serverContentId = id,
        title = title,
        extractedText = extractedText,
        rawTextContent = rawTextContent,
        polishedText = polishedText,
        indexSummary = indexSummary,
        indexEntryMarkdown = indexEntryMarkdown,
        source = source,
        contentType = contentType,
        syncStatus = syncStatus ?: "SYNCED",
        processingStage = processingStage,
        processingStatus = processingStatus,
        processingReason = processingReason,
        processingProgress = processingProgress,
        processingError = processingError,
        folderId = folderId,
        tagsJson = JSONArray(tags).toString(),
        audioDurationSec = audioDurationSec,
        audioFileName = audioFileName,
        audioFileSize = audioFileSize,
        imageFileName = imageFileName,
        imageWidth = imageWidth,
        imageHeight = imageHeight,
        imageFileSize = imageFileSize,
        localAudioPath = previous?.localAudioPath,
        localImagePath = previous?.localImagePath,
        lastSyncAtEpochMs = lastSyncAtEpochMs,
        lastSummarizedAtEpochMs = lastSummarizedAtEpochMs,
        isInLatestSummary = isInLatestSummary,
        createdAtEpochMs = createdAtEpochMs,
        updatedAtEpochMs = updatedAtEpochMs
    )

    private fun RemoteFileStorage.toEntity(
        contentId: String,
        previous: FileStorageEntity?
    ): FileStorageEntity = FileStorageEntity(
        id = id,
        contentId = contentId,
        fileName = fileName,
        fileSize = fileSize,
        mimeType = mimeType,
        originalName = originalName,
        r2Key = r2Key,
        r2Url = r2Url,
        r2Bucket = r2Bucket,
        uploadedAtEpochMs = uploadedAtEpochMs,
        localPath = previous?.localPath,
        downloadState = previous?.downloadState ?: "NOT_DOWNLOADED",
        downloadError = previous?.downloadError
    )

    /**
     * Guesses only from the file name extension; for example, "photo.png" gives "image/png". An
     * unknown extension or a blank guess uses the fallback.
     */
    private fun inferMimeType(file: File, fallback: String): String =
        URLConnection.guessContentTypeFromName(file.name)
            ?.takeIf { it.isNotBlank() }
            ?: fallback

    /**
     * Best effort. A missing file is a no-op, a false result from delete is ignored, and any
     * exception is swallowed by runCatching, so callers go on with their database changes.
     */
    internal fun tryDeleteLocalFile(path: String) {
        runCatching {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
