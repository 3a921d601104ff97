/*
 * Declares the contract for a user's recent content. Callers watch the feed and single items as
 * Flows, and change content through suspend calls that create, edit, delete, upload, download or
 * process it. Every member takes a userId, so each call is scoped to one user's content.
 */
package ai.zalberia.app.feature.recent.domain

import ai.zalberia.app.core.sync.SyncStats
import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.ContentItem
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.feature.recent.domain.model.DeviceAudioContentCreationResult
import ai.zalberia.app.feature.recent.domain.model.FileStorage

import android.net.Uri

import java.io.File

import kotlinx.coroutines.flow.Flow

interface RecentRepository {
    fun observeFeed(userId: String, filter: ContentSourceFilter): Flow<List<ContentItem>>
    /**
     * Unlike the observe methods, this suspends and returns a single SyncStats instead of emitting
     * values over time.
     */
    suspend fun refresh(userId: String): SyncStats
    /**
     * The Flow's element type is nullable, so collectors must handle a null detail.
     */
    fun observeDetail(userId: String, contentId: String): Flow<ContentDetail?>
    suspend fun createRecordedAudioContent(userId: String, recordedFile: File, durationSec: Double?): String
    suspend fun importAudioContent(userId: String, uri: Uri): String
    suspend fun createTextContent(userId: String, text: String): String
    suspend fun createDeviceAudioContent(
        userId: String,
        deviceId: String,
        localFile: File,
        durationSec: Double?,
        onUploadProgress: (suspend (Double) -> Unit)? = null,
    ): DeviceAudioContentCreationResult
    suspend fun updateContent(userId: String, contentId: String, title: String?, polishedText: String?, tags: List<String>)
    suspend fun deleteContent(userId: String, contentId: String)
    suspend fun polishContent(userId: String, contentId: String): String
    suspend fun retryUpload(userId: String, contentId: String)
    suspend fun ensureDownloaded(userId: String, file: FileStorage): FileStorage
    suspend fun runProcessingAction(userId: String, contentId: String, action: ContentProcessingAction)
}
