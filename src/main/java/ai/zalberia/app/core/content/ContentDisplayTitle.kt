/*
 * Chooses a display title for a content item. A non-empty trimmed title always wins. Otherwise
 * audio uses its file name without the extension, text uses up to 20 characters of its body, and
 * image or unknown content falls back to a type prefix. Any empty result also falls back to that
 * prefix, with a formatted creation time appended when available.
 */
package ai.zalberia.app.core.content

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.feature.recent.domain.model.ContentType

fun buildContentDisplayTitle(
    title: String?,
    rawTextContent: String?,
    extractedText: String?,
    contentType: ContentType,
    audioFileName: String? = null,
    createdAtEpochMs: Long,
): String {
    val explicit = title?.trim()?.takeIf { it.isNotEmpty() }
    if (explicit != null) return explicit

    return when (contentType) {
        // For example, "meeting.m4a" becomes "meeting", while "null" in any case, or an empty
        // name, goes to the fallback title.
        ContentType.AUDIO -> audioFileName?.trim()
            // 文件名为字面量 "null" 时视为缺失
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?.let(::trimFileExtension)
            ?.takeIf { it.isNotEmpty() }
            ?: fallbackTitle(contentType, createdAtEpochMs)
        ContentType.TEXT -> {
            // Unlike the subtitle, this checks raw text before extracted text and never looks at
            // polished text.
            val body = listOfNotNull(rawTextContent, extractedText)
                .firstOrNull { !it.isNullOrBlank() }
                ?.trim()
                .orEmpty()
            // A 25-character body becomes its first 20 characters plus "...". A body of 20
            // characters or fewer is returned as is.
            if (body.isBlank()) {
                fallbackTitle(contentType, createdAtEpochMs)
            } else if (body.length > 20) {
                "${body.take(20)}..."
            } else {
                body
            }
        }
        ContentType.IMAGE, ContentType.UNKNOWN -> fallbackTitle(contentType, createdAtEpochMs)
    }
}

private fun trimFileExtension(fileName: String): String {
    val dotIndex = fileName.lastIndexOf('.')
    // Requiring dotIndex > 0 keeps a name like ".m4a" whole, so it is never reduced to an empty
    // string.
    return if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
}

private fun fallbackTitle(contentType: ContentType, createdAtEpochMs: Long): String {
    val ctx = AppGraph.context
    val prefix = when (contentType) {
        ContentType.TEXT -> ctx.getString(R.string.recent_type_note)
        ContentType.AUDIO -> ctx.getString(R.string.recent_type_recording)
        ContentType.IMAGE -> ctx.getString(R.string.recent_type_image)
        ContentType.UNKNOWN -> ctx.getString(R.string.recent_type_note)
    }
    // A zero or negative timestamp counts as unknown, so only the type prefix is returned.
    if (createdAtEpochMs <= 0L) return prefix
    val datePart = AppFormatters.dateTimeMedium(ctx, createdAtEpochMs)
    // For example, an audio item gives the recording prefix, then " · ", then the medium
    // date-time.
    return "$prefix · $datePart"
}
