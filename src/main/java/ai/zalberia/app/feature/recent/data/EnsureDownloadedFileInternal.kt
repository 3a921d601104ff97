/*
 * Makes sure a stored file is present locally: a non-empty existing local file is returned
 * unchanged; otherwise the row is marked downloading, the file is fetched into a per-user folder
 * chosen by MIME type, and both the row and the returned copy are set to downloaded or failed.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.feature.recent.domain.model.DownloadState
import ai.zalberia.app.feature.recent.domain.model.FileStorage

import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun RecentRepositoryImpl.ensureDownloadedFileInternal(
    file: FileStorage,
    userId: String
): FileStorage {
    val existingLocal = file.localPath?.let(::File)
    if (existingLocal != null && existingLocal.exists() && existingLocal.length() > 0L) {
        return file
    }

    val dao = database.fileStorageDao()
    // The stored local path is cleared while the download runs.
    dao.updateDownloadState(
        fileStorageId = file.id,
        localPath = null,
        downloadState = "DOWNLOADING",
        errorMessage = null
    )

    // For example, audio/mpeg goes to Audio, image/png to Images and application/pdf to Files; the
    // check ignores case.
    val folderName = when {
        file.mimeType.lowercase(Locale.ROOT).startsWith("audio") -> "Audio"
        file.mimeType.lowercase(Locale.ROOT).startsWith("image") -> "Images"
        else -> "Files"
    }
    // A blank file name falls back to the file id.
    val safeName = sanitizeFileName(file.fileName.ifBlank { file.id })
    val targetDir = File(appContext.filesDir, "sync/$userId/$folderName").apply {
        mkdirs()
    }
    val target = File(targetDir, safeName)

    return try {
        remote.downloadFile(
            fileStorageId = file.id,
            target = target
        )
        dao.updateDownloadState(
            fileStorageId = file.id,
            localPath = target.absolutePath,
            downloadState = "DOWNLOADED",
            errorMessage = null
        )
        file.copy(
            localPath = target.absolutePath,
            downloadState = DownloadState.DOWNLOADED,
            errorMessage = null
        )
    } catch (error: Exception) {
        // Coroutine cancellation is rethrown instead of being recorded as a failed download.
        if (error is CancellationException) throw error
        val msg = error.message ?: "Download failed"
        dao.updateDownloadState(
            fileStorageId = file.id,
            localPath = null,
            downloadState = "FAILED",
            errorMessage = msg
        )
        file.copy(
            localPath = null,
            downloadState = DownloadState.FAILED,
            errorMessage = msg
        )
    }
}
