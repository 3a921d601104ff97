/*
 * Keeps the user's recent content in the local Room database and turns its rows into domain
 * models. Feeds and detail screens read those rows as Flows. New text and audio content is written
 * locally as LOCAL rows, and the sync coordinator is then asked to upload it. Processing actions
 * and polishing are sent to the server first, and their results are then upserted locally. Those
 * two calls need a row that already has a serverContentId. File attachments are downloaded into
 * app storage, and each download state is recorded on its file row. Deletion removes the server
 * copy first, then the local files, and then the rows inside a transaction.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.ZalberiaDatabase
import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.FileStorageEntity
import ai.zalberia.app.core.network.ContentProcessingRemoteDataSource
import ai.zalberia.app.core.network.DeviceFileProcessingRemoteDataSource
import ai.zalberia.app.core.network.SyncRemoteDataSource
import ai.zalberia.app.core.network.model.DeviceFileProcessingContentSnapshot
import ai.zalberia.app.core.sync.ContentSyncCoordinator
import ai.zalberia.app.core.sync.SyncStats
import ai.zalberia.app.core.usage.AiUsageRefreshCoordinator
import ai.zalberia.app.feature.recent.domain.RecentRepository
import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.ContentItem
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.ContentSource
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.feature.recent.domain.model.ContentType
import ai.zalberia.app.feature.recent.domain.model.DeviceAudioContentCreationResult
import ai.zalberia.app.feature.recent.domain.model.DownloadState
import ai.zalberia.app.feature.recent.domain.model.FileStorage
import ai.zalberia.app.feature.recent.domain.model.ProcessingReason
import ai.zalberia.app.feature.recent.domain.model.ProcessingStage
import ai.zalberia.app.feature.recent.domain.model.ProcessingStatus
import ai.zalberia.app.feature.recent.domain.model.SyncStatus

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

import androidx.room.withTransaction

import java.io.File
import java.io.FileInputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONException

/**
 * Every public operation that touches disk or the network switches to Dispatchers.IO. The
 * row-building helpers below are called from inside those IO blocks.
 */
class RecentRepositoryImpl(
    private val appContext: Context,
    private val database: ZalberiaDatabase,
    internal val contentSyncCoordinator: ContentSyncCoordinator,
    internal val aiUsageRefreshCoordinator: AiUsageRefreshCoordinator,
    private val remote: SyncRemoteDataSource,
    private val processingRemote: ContentProcessingRemoteDataSource,
    internal val deviceFileProcessingRemote: DeviceFileProcessingRemoteDataSource,
) : RecentRepository {

    /**
     * The ALL filter passes null to the DAO. MOBILE and DEVICE pass the raw source strings that
     * the create methods write. No filter value maps to "IMPORTED", which importAudioContent
     * writes.
     */
    override fun observeFeed(userId: String, filter: ContentSourceFilter): Flow<List<ContentItem>> {
        val source = when (filter) {
            ContentSourceFilter.ALL -> null
            ContentSourceFilter.MOBILE -> "MOBILE_APP"
            ContentSourceFilter.DEVICE -> "ZALBERIA_DEVICE"
        }
        // Each list the DAO emits is converted row by row, so every database change produces a new
        // list of ContentItem.
        return database.contentDao().observeFeed(userId, source).map { rows ->
            rows.map { it.toItem() }
        }
    }

    override fun observeDetail(userId: String, contentId: String): Flow<ContentDetail?> {
        // The detail query's Flow is wrapped together with this repository instance.
        return ObserveDetailFlow(database.contentDao().observeContentWithFileStorages(userId, contentId), this)
    }

    override suspend fun refresh(userId: String): SyncStats {
        // Runs a full sync for the user and returns the coordinator's stats unchanged.
        return contentSyncCoordinator.syncNow(userId = userId)
    }

    /**
     * Returns a copy of file with a usable localPath, and records each state change on the file
     * row as it happens.
     */
    override suspend fun ensureDownloaded(userId: String, file: FileStorage): FileStorage = withContext(Dispatchers.IO) {
        val currentPath = file.localPath
        // A recorded path that still exists on disk is reused without any network call. The row is
        // re-marked DOWNLOADED in case its stored state was stale.
        if (!currentPath.isNullOrBlank() && File(currentPath).exists()) {
            database.fileStorageDao().updateDownloadState(id = file.id, localPath = currentPath, state = "DOWNLOADED", error = null)
            return@withContext file.copy(localPath = currentPath, downloadState = DownloadState.DOWNLOADED)
        }

        // DOWNLOADING is recorded before the transfer starts, and any old localPath is cleared.
        database.fileStorageDao().updateDownloadState(id = file.id, localPath = null, state = "DOWNLOADING", error = null)

        return@withContext runCatching {
            val safeName = sanitizeFileName(file.fileName)
            // The target is recent/<userId>/<contentId>/<uuid>-<safeName>. The random prefix means
            // repeated downloads of the same file never overwrite each other.
            val target = File(appContext.filesDir, "recent/$userId/${file.contentId}/${UUID.randomUUID()}-$safeName")
            target.parentFile?.mkdirs()
            remote.downloadFile(file.id, target)
            database.fileStorageDao().updateDownloadState(
                id = file.id,
                state = "DOWNLOADED",
                localPath = target.absolutePath,
                error = null,
            )
            file.copy(
                localPath = target.absolutePath,
                downloadState = DownloadState.DOWNLOADED,
                downloadError = null,
            )
        }.getOrElse { error ->
            val message = error.message?.trim()?.ifEmpty { null } ?: "Cannot download file"
            database.fileStorageDao().updateDownloadState(
                id = file.id,
                localPath = null,
                state = "FAILED",
                error = message,
            )
            // The failure is recorded as FAILED first and then rethrown, so the caller still sees
            // the original exception.
            throw error
        }
    }

    /**
     * Returns the new local UUID id. Whitespace-only text fails require with
     * IllegalArgumentException before anything is written.
     */
    override suspend fun createTextContent(userId: String, text: String): String = withContext(Dispatchers.IO) {
        val normalized = text.trim()
        require(normalized.isNotEmpty()) { "Text cannot be empty" }

        val now = System.currentTimeMillis()
        val contentId = UUID.randomUUID().toString()
        // Text content starts at ENRICHMENT/PENDING. The same trimmed text is stored as both
        // extractedText and rawTextContent.
        val entity = ContentEntity(
            id = contentId,
            userId = userId,
            serverContentId = null,
            title = null,
            extractedText = normalized,
            rawTextContent = normalized,
            polishedText = null,
            indexSummary = null,
            indexEntryMarkdown = null,
            source = "MOBILE_APP",
            contentType = "TEXT",
            syncStatus = "LOCAL",
            processingStage = "ENRICHMENT",
            processingStatus = "PENDING",
            processingReason = null,
            processingProgress = 0.0,
            processingError = null,
            folderId = null,
            tagsJson = "[]",
            audioDurationSec = null,
            audioFileName = null,
            audioFileSize = null,
            imageFileName = null,
            imageWidth = null,
            imageHeight = null,
            imageFileSize = null,
            localAudioPath = null,
            localImagePath = null,
            lastSyncAtEpochMs = null,
            lastSummarizedAtEpochMs = null,
            isInLatestSummary = false,
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
        )
        // The row must be written before the sync request so that the coordinator can find it by
        // id.
        database.contentDao().upsert(entity)
        attemptImmediateSync(userId, contentId)
        aiUsageRefreshCoordinator.notifyRefresh(reason = "content_saved")
        contentId
    }

    /**
     * The recorded file is referenced where it is, not copied. Its absolute path becomes
     * localAudioPath.
     */
    override suspend fun createRecordedAudioContent(
        userId: String,
        recordedFile: File,
        durationSec: Double?,
    ): String = withContext(Dispatchers.IO) {
        createAudioContentEntity(
            userId = userId,
            source = "MOBILE_APP",
            localFile = recordedFile,
            durationSec = durationSec,
        )
    }

    override suspend fun createDeviceAudioContent(
        userId: String,
        deviceId: String,
        localFile: File,
        durationSec: Double?,
        onUploadProgress: (suspend (Double) -> Unit)?,
    ): DeviceAudioContentCreationResult = withContext(Dispatchers.IO) {
        // A null progress callback is replaced with a no-op, so the internal routine always
        // receives a callable.
        createDeviceAudioContentInternal(localFile, durationSec, deviceId, onUploadProgress ?: {}, userId)
    }

    override suspend fun importAudioContent(
        userId: String,
        uri: Uri,
    ): String = withContext(Dispatchers.IO) {
        // When the provider reports no display name, the copy is named from "imported-audio.m4a",
        // keeping its extension.
        val displayName = queryDisplayName(uri) ?: "imported-audio.m4a"
        // The stream is copied into content/<userId>/audio before anything else. The duration is
        // then read from that copy and may be null.
        val file = persistUri(userId = userId, bucket = "audio", uri = uri, preferredName = displayName)
        createAudioContentEntity(
            userId = userId,
            source = "IMPORTED",
            localFile = file,
            durationSec = readAudioDuration(file),
        )
    }

    /**
     * Requires the local row and its serverContentId, failing with IllegalStateException
     * otherwise. The server call happens before any local write, so a failed request leaves the
     * row untouched.
     */
    override suspend fun runProcessingAction(
        userId: String,
        contentId: String,
        action: ContentProcessingAction,
    ) = withContext(Dispatchers.IO) {
        val dao = database.contentDao()
        val current = dao.getById(userId, contentId) ?: error("Content not found")
        val serverId = current.serverContentId ?: error("Content has not been synced yet")
        val response = processingRemote.processContent(
            serverContentId = serverId,
            action = action.apiValue,
        )
        // The locally reset state is built first. Every non-null server field then overrides it,
        // except processingReason, which is taken from the response even when it is null.
        val optimistic = applyManualProcessingAction(current, action)
        val updated = optimistic.copy(
            processingStage = response.processingStage ?: optimistic.processingStage,
            processingStatus = response.processingStatus ?: optimistic.processingStatus,
            processingReason = response.processingReason,
            processingProgress = response.processingProgress ?: optimistic.processingProgress,
            processingError = if (response.processingStatus ?: optimistic.processingStatus == "FAILED") optimistic.processingError else null,
            updatedAtEpochMs = response.updatedAtEpochMs ?: System.currentTimeMillis(),
        )
        dao.upsert(updated)
        contentSyncCoordinator.triggerDownstreamSync(
            reason = "recent_processing_action",
            userId = userId,
        )
        // An explicit Unit makes the IO block return Unit, whatever the last call returns.
        Unit
    }

    /**
     * Fetches server-polished text, trims it, stores it, and returns it. A blank result fails
     * require, and nothing is written in that case. syncStatus is left as it is.
     */
    override suspend fun polishContent(userId: String, contentId: String): String = withContext(Dispatchers.IO) {
        val dao = database.contentDao()
        val current = dao.getById(userId, contentId) ?: error("Content not found")
        val serverId = current.serverContentId ?: error("Content has not been synced yet")
        val response = processingRemote.polishContent(serverId)
        val polishedText = response.polishedText.trim()
        require(polishedText.isNotEmpty()) { "No polished text returned" }
        dao.upsert(
            current.copy(
                polishedText = polishedText,
                updatedAtEpochMs = System.currentTimeMillis(),
            ),
        )
        contentSyncCoordinator.triggerDownstreamSync(reason = "recent_polish_content", userId = userId)
        polishedText
    }

    /**
     * Fields are replaced wholesale. A null or blank title or polishedText clears the stored value
     * rather than keeping it.
     */
    override suspend fun updateContent(
        userId: String,
        contentId: String,
        title: String?,
        polishedText: String?,
        tags: List<String>,
    ) = withContext(Dispatchers.IO) {
        val dao = database.contentDao()
        val current = dao.getById(userId, contentId) ?: error("Content not found")
        val normalizedTitle = title?.trim()?.ifEmpty { null }
        val normalizedText = polishedText?.trim()?.ifEmpty { null }
        // Tags are trimmed, and empty, duplicate and unsorted entries are dropped. For example, ["
        // b", "a", "b", ""] becomes ["a", "b"], the same normalization that parseTags applies.
        val normalizedTags = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        val updated = current.copy(
            title = normalizedTitle,
            polishedText = normalizedText,
            syncStatus = if (current.syncStatus == "SYNCED") "LOCAL" else current.syncStatus,
            tagsJson = JSONArray(normalizedTags).toString(),
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        dao.upsert(updated)
        attemptImmediateSync(userId, contentId)
    }

    /**
     * Runs a sync for just this content id and discards the returned stats.
     */
    override suspend fun retryUpload(userId: String, contentId: String): Unit = withContext(Dispatchers.IO) {
        contentSyncCoordinator.syncNow(
            userId = userId,
            contentIds = setOf(contentId),
        )
    }

    override suspend fun deleteContent(userId: String, contentId: String): Unit = withContext(Dispatchers.IO) {
        val contentDao = database.contentDao()
        val fileDao = database.fileStorageDao()
        // Deleting an id that has no row returns silently.
        val current = contentDao.getById(userId, contentId) ?: return@withContext

        // Content that was never synced skips the server call.
        current.serverContentId?.let { serverId ->
            try {
                remote.deleteContent(serverId)
            } catch (error: Exception) {
                // A null message becomes "", which matches neither check, so the error is
                // rethrown. Only messages containing "404" or "not found" are treated as the
                // server copy already being gone.
                val normalized = error.message.orEmpty()
                if (!normalized.contains("404") && !normalized.contains("not found", ignoreCase = true)) {
                    throw error
                }
            }
        }

        // Local files are removed before the rows, while their paths can still be read from the
        // rows. Any failure is ignored per file.
        val files = fileDao.listByContentId(contentId)
        files.forEach { file ->
            file.localPath?.let(::deleteFileQuietly)
        }
        current.localAudioPath?.let(::deleteFileQuietly)
        current.localImagePath?.let(::deleteFileQuietly)

        // The attachment rows and the content row are removed together inside a single Room
        // transaction.
        database.withTransaction { deleteContentFilesAndRows(fileDao, contentId, contentDao) }
    }

    /**
     * Audio rows start at TRANSCRIPTION/PENDING, and the file name and size are read from
     * localFile. File.length() returns 0 if the file is missing at this point. Returns the new
     * local UUID id.
     */
    private suspend fun createAudioContentEntity(
        userId: String,
        source: String,
        localFile: File,
        durationSec: Double?,
    ): String {
        val now = System.currentTimeMillis()
        val contentId = UUID.randomUUID().toString()
        val entity = ContentEntity(
            id = contentId,
            userId = userId,
            serverContentId = null,
            title = null,
            extractedText = null,
            rawTextContent = null,
            polishedText = null,
            indexSummary = null,
            indexEntryMarkdown = null,
            source = source,
            contentType = "AUDIO",
            syncStatus = "LOCAL",
            processingStage = "TRANSCRIPTION",
            processingStatus = "PENDING",
            processingReason = null,
            processingProgress = 0.0,
            processingError = null,
            folderId = null,
            tagsJson = "[]",
            audioDurationSec = durationSec,
            audioFileName = localFile.name,
            audioFileSize = localFile.length(),
            imageFileName = null,
            imageWidth = null,
            imageHeight = null,
            imageFileSize = null,
            localAudioPath = localFile.absolutePath,
            localImagePath = null,
            lastSyncAtEpochMs = null,
            lastSummarizedAtEpochMs = null,
            isInLatestSummary = false,
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
        )
        // The same order as for text: write the row, request sync for this id, then notify usage
        // refresh.
        database.contentDao().upsert(entity)
        attemptImmediateSync(userId, contentId)
        aiUsageRefreshCoordinator.notifyRefresh(reason = "content_saved")
        return contentId
    }

    /**
     * Reconciles a server snapshot with any existing local row inside one transaction, so the
     * lookup and the upsert see the same state. Returns the id the row was stored under.
     */
    internal suspend fun upsertDeviceAudioPlaceholder(
        userId: String,
        snapshot: DeviceFileProcessingContentSnapshot,
        localFile: File,
    ): String = database.withTransaction {
        val dao = database.contentDao()
        val serverId = snapshot.serverContentId ?: snapshot.id
        // Two lookups are made. The first finds a row whose serverContentId is snapshot.id. The
        // second finds a row whose local id is serverContentId, or snapshot.id when that is null.
        // The first match wins.
        val existingByServerId = dao.getByServerContentId(userId, snapshot.id)
        val existingByServerUuid = serverId.takeIf { it.isNotBlank() }?.let { dao.getById(userId, it) }
        val existing = existingByServerId ?: existingByServerUuid
        // An existing row keeps its local id. Otherwise the id is taken from the snapshot, so the
        // row's id matches the server's.
        val contentId = existing?.id ?: snapshot.serverContentId ?: snapshot.id
        val now = System.currentTimeMillis()
        dao.upsert(
            ContentEntity(
                id = contentId,
                userId = userId,
                serverContentId = snapshot.id,
                title = snapshot.title,
                extractedText = snapshot.extractedText,
                rawTextContent = snapshot.rawTextContent,
                polishedText = snapshot.polishedText,
                indexSummary = existing?.indexSummary,
                indexEntryMarkdown = existing?.indexEntryMarkdown,
                source = snapshot.source.ifBlank { "ZALBERIA_DEVICE" },
                contentType = snapshot.contentType.ifBlank { "AUDIO" },
                syncStatus = "SYNCED",
                processingStage = snapshot.processingStage ?: "AUDIO_ENHANCEMENT",
                processingStatus = snapshot.processingStatus.ifBlank { "PROCESSING" },
                processingReason = snapshot.processingReason,
                processingProgress = snapshot.processingProgress ?: 0.0,
                processingError = snapshot.processingError,
                folderId = existing?.folderId,
                tagsJson = JSONArray(snapshot.tags).toString(),
                audioDurationSec = snapshot.audioDurationSec,
                audioFileName = snapshot.audioFileName ?: localFile.name,
                audioFileSize = snapshot.audioFileSize ?: localFile.length(),
                imageFileName = existing?.imageFileName,
                imageWidth = existing?.imageWidth,
                imageHeight = existing?.imageHeight,
                imageFileSize = existing?.imageFileSize,
                localAudioPath = localFile.absolutePath,
                localImagePath = existing?.localImagePath,
                lastSyncAtEpochMs = snapshot.updatedAtEpochMs.takeIf { it > 0L } ?: now,
                lastSummarizedAtEpochMs = existing?.lastSummarizedAtEpochMs,
                isInLatestSummary = existing?.isInLatestSummary ?: false,
                createdAtEpochMs = snapshot.createdAtEpochMs.takeIf { it > 0L } ?: existing?.createdAtEpochMs ?: now,
                updatedAtEpochMs = maxOf(snapshot.updatedAtEpochMs.takeIf { it > 0L } ?: now, existing?.updatedAtEpochMs ?: 0L),
            ),
        )
        contentId
    }

    /**
     * The sync request is scoped to the single content id that was just written.
     */
    private suspend fun attemptImmediateSync(userId: String, contentId: String) {
        contentSyncCoordinator.triggerImmediateSync(
            reason = "recent_attempt_immediate_sync",
            userId = userId,
            contentIds = setOf(contentId),
        )
    }

    /**
     * The raw status strings are converted through the enums' fromApi. Tags, folder, index and
     * image size fields are not carried into ContentItem.
     */
    private fun ContentEntity.toItem(): ContentItem =
        ContentItem(
            id = id,
            serverContentId = serverContentId,
            title = title,
            extractedText = extractedText,
            rawTextContent = rawTextContent,
            polishedText = polishedText,
            source = ContentSource.fromApi(source),
            contentType = ContentType.fromApi(contentType),
            syncStatus = SyncStatus.fromApi(syncStatus),
            processingStage = ProcessingStage.fromApi(processingStage),
            processingStatus = ProcessingStatus.fromApi(processingStatus),
            processingReason = ProcessingReason.fromApi(processingReason),
            processingProgress = processingProgress,
            processingError = processingError,
            audioDurationSec = audioDurationSec,
            audioFileName = audioFileName,
            localAudioPath = localAudioPath,
            localImagePath = localImagePath,
            createdAtEpochMs = createdAtEpochMs,
            updatedAtEpochMs = updatedAtEpochMs,
        )

    /**
     * Maps a file row to its domain model, turning the raw download state string into
     * DownloadState.
     */
    internal fun FileStorageEntity.toDomain(): FileStorage =
        FileStorage(
            id = id,
            contentId = contentId,
            fileName = fileName,
            fileSize = fileSize,
            mimeType = mimeType,
            originalName = originalName,
            uploadedAtEpochMs = uploadedAtEpochMs,
            localPath = localPath,
            downloadState = DownloadState.fromRaw(downloadState),
            downloadError = downloadError,
        )

    /**
     * Builds the local state a manual processing action should leave behind. Progress is reset to
     * PENDING with zero progress and no reason or error, and some earlier output may be cleared.
     */
    private fun applyManualProcessingAction(
        current: ContentEntity,
        action: ContentProcessingAction,
    ): ContentEntity {
        var title = current.title
        var extractedText = current.extractedText
        var rawTextContent = current.rawTextContent
        var polishedText = current.polishedText
        // A null tagsJson is normalized to an empty JSON array.
        var tagsJson = current.tagsJson ?: "[]"
        // Stage a fresh run starts from, regardless of the stored stage
        val initialStage = when {
            current.contentType == "AUDIO" && current.source == "ZALBERIA_DEVICE" -> "AUDIO_ENHANCEMENT"
            current.contentType == "AUDIO" -> "TRANSCRIPTION"
            else -> "ENRICHMENT"
        }
        val currentStage = current.processingStage ?: initialStage

        // CONTINUE_PROCESSING and RETRY resume the stored stage, REPROCESS always goes to
        // ENRICHMENT, and RESTART goes back to the type's first stage. For example, a RESTART on
        // device audio gives AUDIO_ENHANCEMENT.
        val processingStage = when (action) {
            ContentProcessingAction.CONTINUE_PROCESSING,
            ContentProcessingAction.RETRY,
            -> currentStage
            ContentProcessingAction.REPROCESS -> "ENRICHMENT"
            ContentProcessingAction.RESTART -> initialStage
        }

        // Both REPROCESS and RESTART discard the title, tags and polished text.
        if (action == ContentProcessingAction.REPROCESS || action == ContentProcessingAction.RESTART) {
            tagsJson = "[]"
            title = null
            polishedText = null
        }
        if (action == ContentProcessingAction.RESTART) {
            // Only RESTART on audio also drops the transcript, so it must be produced again.
            // REPROCESS keeps the extracted and raw text for enrichment.
            if (current.contentType == "AUDIO") {
                extractedText = null
                rawTextContent = null
            } else {
                tagsJson = "[]"
                title = null
                polishedText = null
            }
        }

        return current.copy(
            title = title,
            extractedText = extractedText,
            rawTextContent = rawTextContent,
            polishedText = polishedText,
            processingStage = processingStage,
            processingStatus = "PENDING",
            processingReason = null,
            processingProgress = 0.0,
            processingError = null,
            tagsJson = tagsJson,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
    }

    /**
     * Parses stored tag JSON into a trimmed, de-duplicated, sorted list. Null, blank or malformed
     * input yields an empty list instead of throwing. For example, ["b"," a","a",""] gives
     * ["a","b"].
     */
    internal fun parseTags(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val value = json.optString(index).trim()
                    if (value.isNotEmpty()) {
                        add(value)
                    }
                }
            }.distinct().sorted()
        } catch (e: JSONException) {
            emptyList()
        }
    }

    /**
     * Copies a content URI into a uniquely named file in app storage. A null stream fails with
     * IllegalStateException, and a zero-byte result fails require.
     */
    private fun persistUri(
        userId: String,
        bucket: String,
        uri: Uri,
        preferredName: String,
    ): File {
        val target = targetFile(userId, bucket, preferredName)
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("Unable to read imported file")
        require(target.length() > 0L) { "Imported file is empty" }
        return target
    }

    /**
     * Does the same as persistUri but reads from a File, failing require if the copy is empty.
     */
    private fun persistFile(
        userId: String,
        bucket: String,
        source: File,
        preferredName: String,
    ): File {
        val target = targetFile(userId, bucket, preferredName)
        FileInputStream(source).use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        require(target.length() > 0L) { "Saved file is empty" }
        return target
    }

    /**
     * Builds content/<userId>/<bucket>/<name>-<uuid>[.ext]. For example, "My Song.MP3" becomes "My
     * Song-<uuid>.mp3", and ".m4a" becomes "content-<uuid>.m4a".
     */
    private fun targetFile(
        userId: String,
        bucket: String,
        preferredName: String,
    ): File {
        // A name with no dot gives an empty extension, so no suffix is added. The extension is
        // always lower-cased.
        val extension = preferredName.substringAfterLast('.', "").takeIf { it.isNotBlank() }?.lowercase()
        val rawBaseName = preferredName.substringBeforeLast('.').ifBlank { "content" }
        val safeName = sanitizeFileName(rawBaseName)
        val suffix = buildString {
            append(if (safeName.isNotBlank()) safeName else "content")
            append('-')
            append(UUID.randomUUID())
            if (extension != null) {
                append('.')
                append(extension)
            }
        }
        // The directory is created on every call. Imported files live under "content/", while
        // downloads live under "recent/".
        val outputDir = File(appContext.filesDir, "content/$userId/$bucket").apply { mkdirs() }
        return File(outputDir, suffix)
    }

    /**
     * Returns null when the query gives no cursor, the column is absent, or there is no first row.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
    }

    /**
     * The metadata reports milliseconds, which are converted to seconds, so "61500" becomes 61.5.
     * Any failure or a non-numeric value yields null.
     */
    internal fun readAudioDuration(file: File): Double? {
        val retriever = MediaMetadataRetriever()
        val duration = runCatching {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { it / 1000.0 }
        }.getOrNull()
        // release is attempted whether or not extraction succeeded, and its own failure is
        // ignored.
        runCatching { retriever.release() }
        return duration
    }

    /**
     * Replaces backslashes, slashes and ".." with underscores, so the result has no path
     * separators. For example, "../a/b.txt" becomes "__a_b.txt", and a blank name becomes "file".
     */
    private fun sanitizeFileName(raw: String): String {
        return raw
            .replace("\\", "_")
            .replace("/", "_")
            .replace("..", "_")
            .trim()
            .ifEmpty { "file" }
    }

    /**
     * Missing files are skipped, and both exceptions and a false result from delete are ignored,
     * so one bad path does not stop the deletion.
     */
    private fun deleteFileQuietly(path: String) {
        runCatching {
            val file = File(path)
            if (file.exists()) file.delete()
        }
    }

}
