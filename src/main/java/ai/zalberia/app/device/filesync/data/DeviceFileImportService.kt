/*
 * Takes audio fetched from a device, either as a byte array or as an existing file, and writes a
 * private copy under the app's files directory. It then turns that copy into content through the
 * recent repository and records each stage in the task repository. Both import paths run the same
 * steps in order: copy, reject an empty result, read the duration, upsert a preparing task, create
 * content while forwarding upload progress, then mark the task completed. On any throwable the
 * copy is deleted, the task is marked failed and the error is rethrown. Each target name gets a
 * random UUID suffix, so repeated imports of one remote file never overwrite each other.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.feature.recent.domain.RecentRepository

import android.content.Context
import android.media.MediaMetadataRetriever

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeviceFileImportService(
    context: Context,
    private val recentRepository: RecentRepository,
    private val taskRepository: DeviceAudioProcessingTaskRepository
) {
    /**
     * Only the application context is kept, so the service does not hold on to an Activity that
     * was passed in.
     */
    private val appContext = context.applicationContext

    suspend fun importDownloadedAudio(
        userId: String,
        sourceRecordId: String,
        deviceId: String,
        deviceDisplayName: String?,
        remoteFileName: String,
        audioBytes: ByteArray
    ): ImportedDeviceAudioContent = withContext(Dispatchers.IO) {
        // This check runs before the try, so no file is written and markFailed is not called for
        // empty input.
        if (audioBytes.isEmpty()) {
            throw IllegalArgumentException("Downloaded device audio is empty")
        }

        val targetFile = targetFile(userId, deviceId, remoteFileName)
        try {
            targetFile.outputStream().use { output ->
                output.write(audioBytes)
            }

            // The length is checked again on disk after writing, and this throw goes through the
            // catch, so the file is deleted and the task is marked failed.
            if (targetFile.length() <= 0L) {
                throw IllegalArgumentException("Downloaded device audio is empty")
            }

            val durationSeconds = readAudioDuration(targetFile)
            // The task is upserted only once the file exists; durationSeconds may be null when the
            // metadata could not be read.
            taskRepository.upsertPreparingTask(
                userId = userId,
                sourceRecordId = sourceRecordId,
                deviceId = deviceId,
                deviceDisplayName = deviceDisplayName,
                remoteFileName = remoteFileName,
                localAudioPath = targetFile.absolutePath,
                audioDurationSec = durationSeconds
            )

            // Each progress value is passed straight to markUploading for the same sourceRecordId.
            val content = recentRepository.createDeviceAudioContent(
                userId = userId,
                deviceId = deviceId,
                localFile = targetFile,
                durationSec = durationSeconds,
                onUploadProgress = {
                    taskRepository.markUploading(sourceRecordId, it)
                }
            )

            taskRepository.markCompleted(
                sourceRecordId = sourceRecordId,
                contentId = content.contentId,
                enhancementJobId = content.enhancementJobId,
                enhancementStage = content.processingStage
            )

            ImportedDeviceAudioContent(
                contentId = content.contentId,
                localFilePath = targetFile.absolutePath
            )
        } catch (error: Throwable) {
            // The delete is wrapped in runCatching so that a failed delete cannot replace the
            // error being handled.
            runCatching { if (targetFile.exists()) targetFile.delete() }
            // NonCancellable lets markFailed still run when the error is a cancellation. The
            // message is trimmed and a blank one becomes null, so "  " is stored as null.
            withContext(NonCancellable) {
                taskRepository.markFailed(sourceRecordId, error.message?.trim()?.ifEmpty { null })
            }
            // The original error is rethrown, cancellation included, so callers see the real
            // failure.
            throw error
        }
    }

    suspend fun importDownloadedAudioFile(
        userId: String,
        sourceRecordId: String,
        deviceId: String,
        deviceDisplayName: String?,
        remoteFileName: String,
        sourceFile: File
    ): ImportedDeviceAudioContent = withContext(Dispatchers.IO) {
        // File.length() returns 0 for a missing file, so a source that does not exist is rejected
        // here as empty.
        if (sourceFile.length() <= 0L) {
            throw IllegalArgumentException("Downloaded device audio is empty")
        }

        val targetFile = targetFile(userId, deviceId, remoteFileName)
        try {
            // The bytes are streamed with copyTo rather than read into memory; both streams are
            // closed by use.
            sourceFile.inputStream().use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            if (targetFile.length() <= 0L) {
                throw IllegalArgumentException("Downloaded device audio is empty")
            }

            val durationSeconds = readAudioDuration(targetFile)
            taskRepository.upsertPreparingTask(
                userId = userId,
                sourceRecordId = sourceRecordId,
                deviceId = deviceId,
                deviceDisplayName = deviceDisplayName,
                remoteFileName = remoteFileName,
                localAudioPath = targetFile.absolutePath,
                audioDurationSec = durationSeconds
            )

            val content = recentRepository.createDeviceAudioContent(
                userId = userId,
                deviceId = deviceId,
                localFile = targetFile,
                durationSec = durationSeconds,
                onUploadProgress = {
                    taskRepository.markUploading(sourceRecordId, it)
                }
            )

            taskRepository.markCompleted(
                sourceRecordId = sourceRecordId,
                contentId = content.contentId,
                enhancementJobId = content.enhancementJobId,
                enhancementStage = content.processingStage
            )

            ImportedDeviceAudioContent(
                contentId = content.contentId,
                localFilePath = targetFile.absolutePath
            )
        } catch (error: Throwable) {
            runCatching { if (targetFile.exists()) targetFile.delete() }
            withContext(NonCancellable) {
                taskRepository.markFailed(sourceRecordId, error.message?.trim()?.ifEmpty { null })
            }
            throw error
        }
    }

    /**
     * For "Rec 01.WAV" this gives "Rec 01-<uuid>.wav". For "note" there is no extension, so the
     * result is "note-<uuid>". For ".wav" the empty base is sanitized to "file", giving
     * "file-<uuid>.wav".
     */
    private fun targetFile(userId: String, deviceId: String, remoteFileName: String): File {
        val fileExtension = remoteFileName.substringAfterLast('.', "")
            .takeIf { it.isNotBlank() }
            ?.lowercase(Locale.ROOT)
        val baseName = sanitizeFileName(remoteFileName.substringBeforeLast('.', remoteFileName))
            .ifBlank { "device-audio" }
        val fileName = buildString {
            append(baseName)
            append('-')
            append(UUID.randomUUID())
            if (fileExtension != null) {
                append('.')
                append(fileExtension)
            }
        }
        // mkdirs is called every time and does nothing when the directory already exists.
        val directory = File(
            appContext.filesDir,
            "device-sync/$userId/$deviceId/audio"
        ).apply { mkdirs() }
        return File(directory, fileName)
    }

    /**
     * Separators are replaced first, then "..". For example, "a/../b" becomes "a_.._b" and then
     * "a___b". An empty result after trimming becomes "file".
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
     * The metadata duration is in milliseconds, so "2500" becomes 2.5 seconds. A missing,
     * unparsable or non-positive value, or any exception, yields null. The retriever is always
     * released in finally.
     */
    private fun readAudioDuration(file: File): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.toDouble()
                ?.div(1000.0)
        } catch (_: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}
