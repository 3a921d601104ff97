/*
 * Maps raw backend processing error text to localized string resources by lowercasing it and
 * searching for known fragments in a fixed priority order. maybeLocalize tries the checks top to
 * bottom and returns the first matching resource, or null. localize wraps it and falls back to the
 * trimmed raw text. isNonRecoverableProcessingFailure reuses the same checks to flag audio
 * problems. Matching is plain substring search, so the check order decides which category wins
 * when a message contains fragments from several lists.
 */
package ai.zalberia.app.core.locale

import ai.zalberia.app.R
import android.content.Context
import java.util.Locale

/**
 * Localizes noisy backend processing errors.
 * [maybeLocalize] returns null when nothing matches; [localize] falls back to the trimmed message.
 */
object ProcessingErrorLocalizer {
    fun maybeLocalize(context: Context, message: String?): String? {
        // Null or blank input returns null before any check runs. Only the last two checks receive
        // normalized; the earlier ones normalize the raw message themselves.
        val normalized = normalize(message) ?: return null
        return when {
            // This has to come before isAudioEnhancementFailure, because a message like "voice
            // isolator: audio_too_short" would also match that broader check.
            isVoiceIsolationTooShort(message) ->
                context.getString(R.string.error_processing_voice_isolation_too_short)
            isAudioTooShort(message) ->
                context.getString(R.string.error_processing_audio_too_short)
            isAudioDurationInvalid(message) ->
                context.getString(R.string.error_processing_audio_duration_invalid)
            isAudioFileMissing(message) ->
                context.getString(R.string.error_processing_audio_missing)
            isAudioEnhancementFailure(message) ->
                context.getString(R.string.error_processing_audio_enhancement_failed)
            // The bare "transcription" fragment matches any message that mentions the word, so
            // this branch is broad. Only messages that passed every earlier check reach it.
            isTranscriptionFailure(message) ->
                context.getString(R.string.error_processing_transcription_failed)
            // Collapse any failure-shaped payload into one localized processing error.
            isGenericProcessingFailure(normalized) ->
                context.getString(R.string.error_processing_generic)
            // Quoted "detail" and "message" keys catch JSON-shaped bodies. "http 4" and "http 5"
            // catch status text such as "http 404" or "http 503".
            looksLikeProviderFailure(normalized) ->
                context.getString(R.string.error_processing_generic)
            else -> null
        }
    }

    /**
     * The message is trimmed first, so maybeLocalize sees trimmed text and the fallback is the
     * trimmed original. Blank input yields null.
     */
    fun localize(context: Context, message: String?): String? =
        message?.trim().orEmpty().ifBlank { null }?.let { raw ->
            maybeLocalize(context, raw) ?: raw
        }

    fun isNonRecoverableProcessingFailure(message: String?): Boolean {
        val value = message?.trim().orEmpty()
        if (value.isBlank()) return false
        // The voice-isolation case is excluded, so "Voice isolator: audio_too_short" returns false
        // even though it contains audio_too_short.
        if (isVoiceIsolationTooShort(value)) return false
        return isAudioTooShort(value) ||
            isAudioDurationInvalid(value) ||
            isAudioFileMissing(value)
    }

    private fun isVoiceIsolationTooShort(message: String?): Boolean {
        val normalized = normalize(message) ?: return false
        val hasIsolatorMarker = normalized.hasAny(
            listOf("voice isolator", "voice isolation", "audio-isolation"),
        ) || normalized.contains("elevenlabs")
        val hasAudioDurationSignal = normalized.hasAny(
            listOf(
                "audio_too_short",
                "invalid_audio_duration",
                "below the minimum",
            ),
        )
        // Both signals are required: "elevenlabs audio_too_short" qualifies, while
        // "audio_too_short" alone does not.
        return hasIsolatorMarker && hasAudioDurationSignal
    }

    private fun isAudioTooShort(message: String?): Boolean {
        // This gives the isolation case precedence, so one message is never counted as both kinds
        // of too-short.
        if (isVoiceIsolationTooShort(message)) return false
        val normalized = normalize(message) ?: return false
        return normalized.hasAny(
            listOf(
                "audio is too short to process",
                "this recording is too short to process",
                "audio too short to process",
                "audio_too_short",
                "audio too short",
            ),
        )
    }


    private fun isAudioDurationInvalid(message: String?): Boolean {
        val normalized = normalize(message) ?: return false
        return normalized.hasAny(
            listOf(
                "audio duration is required",
                "audio duration is invalid",
                "audio_duration_required",
                "invalid audio duration",
                "duration is required",
            ),
        )
    }

    private fun isAudioFileMissing(message: String?): Boolean {
        val normalized = normalize(message) ?: return false
        return normalized.hasAny(
            listOf(
                "no audio file found",
                "audio file is unavailable",
                "original device file is unavailable",
                "original device file is missing",
                "device file is unavailable",
                "device_file_missing",
                "audio file missing",
            ),
        )
    }

    private fun isAudioEnhancementFailure(message: String?): Boolean {
        val normalized = normalize(message) ?: return false
        return normalized.hasAny(
            listOf(
                "voice isolator",
                "voice isolation",
                "audio enhancement",
                "audio denoise",
            ),
        )
    }

    private fun isTranscriptionFailure(message: String?): Boolean {
        val normalized = normalize(message) ?: return false
        return normalized.hasAny(
            listOf(
                "transcription failed",
                "transcription",
                "speech-to-text",
                "did not include transcription text",
                "elevenlabs request failed",
            ),
        )
    }

    private fun isGenericProcessingFailure(normalized: String): Boolean =
        normalized.hasAny(listOf("processing failed", "process failed"))

    private fun looksLikeProviderFailure(normalized: String): Boolean =
        normalized.hasAny(
            listOf(
                "elevenlabs",
                "http 4",
                "http 5",
                "\"detail\"",
                "\"message\"",
            ),
        )

    /**
     * Locale.US keeps lowercasing independent of the device locale, for example under Turkish
     * dotted-I rules.
     */
    private fun normalize(message: String?): String? =
        message?.trim().orEmpty().ifBlank { null }?.lowercase(Locale.US)

    /**
     * contains is case-sensitive, and it runs on already lowercased text, so every fragment must
     * be written in lowercase.
     */
    private fun String.hasAny(fragments: List<String>): Boolean =
        fragments.any { contains(it) }
}
