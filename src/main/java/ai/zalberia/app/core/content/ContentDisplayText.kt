/*
 * Turns a content item's text fields, content type and processing state into localized display
 * strings. The subtitle and body builders both take the first non-blank of polished, extracted and
 * raw text, trimmed. The subtitle shortens that text and the body returns it whole. When all three
 * are blank, each returns a status message chosen by content type and card state. The label
 * builders map a single enum value straight to a string resource. Every string is resolved through
 * AppGraph.context.
 */
package ai.zalberia.app.core.content

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.ContentSource
import ai.zalberia.app.feature.recent.domain.model.ContentType

/**
 * Builds a one-line preview capped at maxLength characters. A negative maxLength makes take throw
 * IllegalArgumentException.
 */
fun buildContentDisplaySubtitle(
    polishedText: String?,
    extractedText: String?,
    rawTextContent: String?,
    contentType: ContentType,
    cardState: ContentCardState,
    maxLength: Int = 120,
): String {
    val ctx = AppGraph.context
    // listOfNotNull drops nulls and firstOrNull skips blank strings, so a blank polished text
    // falls through to extracted text, then to raw text. Trimming happens only after a value is
    // chosen, and orEmpty yields an empty string when none qualifies.
    val text = listOfNotNull(polishedText, extractedText, rawTextContent)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
        .orEmpty()

    if (text.isNotBlank()) {
        // The length check runs on the trimmed text. For a 150-character text and maxLength 120,
        // this returns 120 characters plus "...", which is 123 in total. A text of exactly 120
        // characters comes back unchanged.
        return text.take(maxLength).let { if (it.length < text.length) "$it..." else it }
    }

    return when (contentType) {
        // This inner when has no else, so it must name every ContentCardState. A newly added state
        // therefore fails to compile here until it gets a message.
        ContentType.AUDIO -> when (cardState) {
            ContentCardState.UPLOADING -> ctx.getString(R.string.recent_uploading_audio)
            ContentCardState.UPLOAD_FAILED -> ctx.getString(R.string.recent_upload_failed_swipe_retry)
            ContentCardState.AUDIO_ENHANCING -> ctx.getString(R.string.recent_audio_processing_in_progress)
            ContentCardState.TRANSCRIBING -> ctx.getString(R.string.recent_transcription_in_progress)
            ContentCardState.PROCESSING -> ctx.getString(R.string.recent_processing_in_progress)
            ContentCardState.INDEXING -> ctx.getString(R.string.recent_organizing_content)
            ContentCardState.WAITING_FOR_QUOTA -> ctx.getString(R.string.recent_waiting_quota_message)
            ContentCardState.PROCESSING_FAILED -> ctx.getString(R.string.recent_processing_failed_message)
            // A completed audio card with no text still gets a message, unlike NO_TRANSCRIPT,
            // which shows the recent_empty message.
            ContentCardState.NO_TRANSCRIPT -> ctx.getString(R.string.recent_empty)
            ContentCardState.COMPLETED -> ctx.getString(R.string.recent_transcript_available_later)
        }
        else -> when (cardState) {
            ContentCardState.UPLOAD_FAILED -> ctx.getString(R.string.recent_upload_failed_swipe_retry)
            // This branch reuses the short recent_state_waiting_quota label rather than the audio
            // branch's recent_waiting_quota_message.
            ContentCardState.WAITING_FOR_QUOTA -> ctx.getString(R.string.recent_state_waiting_quota)
            ContentCardState.PROCESSING_FAILED -> ctx.getString(R.string.recent_processing_failed_simple)
            else -> ctx.getString(R.string.recent_content_preparing)
        }
    }
}

/**
 * 正文：优先返回第一段非空内容（润色文本 / 抽取文本 / 原始文本），
 * 否则按内容类型与状态返回提示文案。
 */
fun buildContentBodyText(
    polishedText: String?,
    extractedText: String?,
    rawTextContent: String?,
    contentType: ContentType,
    cardState: ContentCardState,
): String {
    // Uses the same text selection as the subtitle but never truncates, so the full trimmed text
    // is returned.
    val ctx = AppGraph.context
    val text = listOfNotNull(polishedText, extractedText, rawTextContent)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
        .orEmpty()

    if (text.isNotBlank()) {
        return text
    }

    // For non-audio types the card state is ignored and a single no-text message is shown.
    return when (contentType) {
        ContentType.AUDIO -> when (cardState) {
            ContentCardState.UPLOADING -> ctx.getString(R.string.recent_uploading_audio)
            ContentCardState.UPLOAD_FAILED -> ctx.getString(R.string.recent_audio_upload_failed)
            ContentCardState.AUDIO_ENHANCING -> ctx.getString(R.string.recent_audio_processing_cloud)
            ContentCardState.TRANSCRIBING -> ctx.getString(R.string.recent_transcribing_cloud)
            ContentCardState.PROCESSING -> ctx.getString(R.string.recent_processing_cloud)
            ContentCardState.INDEXING -> ctx.getString(R.string.recent_indexing_cloud)
            ContentCardState.WAITING_FOR_QUOTA -> ctx.getString(R.string.recent_waiting_quota_long)
            ContentCardState.PROCESSING_FAILED -> ctx.getString(R.string.recent_processing_failed_long)
            // NO_TRANSCRIPT and COMPLETED resolve to the same message in the body, whereas the
            // subtitle gives them different strings.
            ContentCardState.NO_TRANSCRIPT -> ctx.getString(R.string.recent_no_transcript_yet)
            ContentCardState.COMPLETED -> ctx.getString(R.string.recent_no_transcript_yet)
        }
        else -> ctx.getString(R.string.recent_no_text_yet)
    }
}

/**
 * Maps each card state to a short status label. There is no else branch, so every state must be
 * listed.
 */
fun buildContentStateLabel(cardState: ContentCardState): String = when (cardState) {
    ContentCardState.UPLOADING -> AppGraph.context.getString(R.string.recent_state_uploading)
    ContentCardState.UPLOAD_FAILED -> AppGraph.context.getString(R.string.recent_state_upload_failed)
    ContentCardState.AUDIO_ENHANCING -> AppGraph.context.getString(R.string.recent_state_audio_enhancing)
    ContentCardState.TRANSCRIBING -> AppGraph.context.getString(R.string.recent_state_transcribing)
    ContentCardState.PROCESSING -> AppGraph.context.getString(R.string.recent_state_processing)
    ContentCardState.INDEXING -> AppGraph.context.getString(R.string.recent_state_indexing)
    ContentCardState.WAITING_FOR_QUOTA -> AppGraph.context.getString(R.string.recent_state_waiting_quota)
    ContentCardState.PROCESSING_FAILED -> AppGraph.context.getString(R.string.recent_state_processing_failed)
    // A NO_TRANSCRIPT card is labelled with the saved string, not a transcript-specific one.
    ContentCardState.NO_TRANSCRIPT -> AppGraph.context.getString(R.string.recent_state_saved)
    ContentCardState.COMPLETED -> AppGraph.context.getString(R.string.recent_state_completed)
}

fun buildContentTypeLabel(contentType: ContentType): String = when (contentType) {
    ContentType.TEXT -> AppGraph.context.getString(R.string.recent_type_text_note)
    ContentType.AUDIO -> AppGraph.context.getString(R.string.recent_type_voice_note)
    ContentType.IMAGE -> AppGraph.context.getString(R.string.recent_type_image)
    ContentType.UNKNOWN -> AppGraph.context.getString(R.string.recent_type_note)
}

fun buildContentSourceLabel(source: ContentSource): String = when (source) {
    ContentSource.MOBILE_APP -> AppGraph.context.getString(R.string.recent_source_mobile)
    ContentSource.ZALBERIA_DEVICE -> AppGraph.context.getString(R.string.recent_source_zalberia_device)
    ContentSource.IMPORTED -> AppGraph.context.getString(R.string.recent_source_imported)
    ContentSource.UNKNOWN -> AppGraph.context.getString(R.string.recent_source_unknown)
}

/**
 * Maps each processing action to the label of its button or menu entry.
 */
fun buildProcessingActionLabel(action: ContentProcessingAction): String = when (action) {
    ContentProcessingAction.CONTINUE_PROCESSING -> AppGraph.context.getString(R.string.recent_continue)
    ContentProcessingAction.RETRY -> AppGraph.context.getString(R.string.recent_retry)
    ContentProcessingAction.REPROCESS -> AppGraph.context.getString(R.string.recent_reprocess)
    ContentProcessingAction.RESTART -> AppGraph.context.getString(R.string.recent_restart)
}
