package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.FileStorage
import java.io.File
import java.util.Locale

// Enhanced audio first, then newest upload, then largest file.
internal fun ContentDetail?.audioFilesSortedByPreference(): List<FileStorage> =
    (this?.files ?: emptyList())
        .filter { it.mimeType.lowercase(Locale.US).startsWith("audio") }
        .sortedWith(
            compareByDescending<FileStorage> { looksLikeEnhancedAudio(it) }
                .thenByDescending { it.uploadedAtEpochMs }
                .thenByDescending { it.fileSize }
        )

/**
 * Only newest upload decides order here, unlike audio; a null content gives an empty list.
 */
internal fun ContentDetail?.imageFilesSortedByPreference(): List<FileStorage> =
    (this?.files ?: emptyList())
        .filter { it.mimeType.lowercase(Locale.US).startsWith("image") }
        .sortedByDescending { it.uploadedAtEpochMs }

/**
 * Matches case-insensitively on either name, so "Voice_ENHANCED.m4a" counts as enhanced.
 */
private fun looksLikeEnhancedAudio(file: FileStorage): Boolean {
    val names = "${file.fileName} ${file.originalName}".lowercase(Locale.US)
    return names.contains("enhanced") || names.contains("denoise") || names.contains("noise_reduced") || names.contains("noise-reduced") || names.contains("cleaned")
}

/**
 * Any exception from the file checks counts as unusable, and an empty file is rejected too.
 */
internal fun isUsableFile(path: String): Boolean =
    runCatching { (File(path).exists()) && (File(path).length() > 0L) }.getOrElse { false }
