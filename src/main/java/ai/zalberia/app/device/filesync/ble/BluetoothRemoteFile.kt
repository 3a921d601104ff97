/*
 * Wraps a remote file name, derives its lowercase extension and audio flag, and parses
 * newline-separated listings into entries.
 */
package ai.zalberia.app.device.filesync.ble

import java.util.Locale

data class BluetoothRemoteFile(
    val name: String
) {
    /**
     * A name without a dot gives "", and "Memo.WAV" gives "wav", which makes isAudio true.
     */
    val pathExtension: String
        get() = name.substringAfterLast('.', "").lowercase(Locale.US)

    val isAudio: Boolean
        get() = pathExtension in audioExtensions

    companion object {
        fun parseList(raw: String): List<BluetoothRemoteFile> {
            // Whitespace around each line is trimmed and blank lines are dropped. Duplicates and
            // their order are kept.
            return raw.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map(::BluetoothRemoteFile)
                .toList()
        }

        private val audioExtensions = setOf("aac", "aif", "aiff", "caf", "m4a", "mp3", "wav")
    }
}
