/*
 * One entry from a device file listing, with derived checks that decide whether it is an audio
 * file that may be transferred.
 */
package ai.zalberia.app.device.http

import java.util.Locale
import kotlin.text.substringAfterLast

data class DeviceHttpFileEntry(
    val name: String,
    val type: String,
    val size: Long,
    val locked: Boolean,
    val modifiedTimeSeconds: Long?,
    val recordingTimeSeconds: Long?,
    val durationMs: Int?,
    val sampleRate: Int?,
    val crc32: String?
) {
    /**
     * The text after the last dot, lowercased, so "a.MP3" gives "mp3"; a name without a dot yields
     * no extension and never counts as audio.
     */
    val pathExtension: String
        get() = name.substringAfterLast('.', "").lowercase(Locale.US)

    val isFile: Boolean
        get() = type.equals("file", ignoreCase = true)

    val isAudio: Boolean
        get() = AUDIO_EXTENSIONS.contains(pathExtension)

    /**
     * True only for an unlocked entry whose type is "file" in any case and whose extension is in
     * AUDIO_EXTENSIONS.
     */
    val isTransferableAudio: Boolean
        get() = isFile && isAudio && !locked

    companion object {
        private val AUDIO_EXTENSIONS = setOf("aac", "aif", "aiff", "caf", "m4a", "mp3", "wav")
    }
}
