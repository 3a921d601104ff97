// Stand-in for the Zalberia recording device: one recording in the device's storage, a real
// PCM WAV file the stand-in writes itself (a short tone), with the facts the device reports about it.
package ai.zalberia.app.testing.device

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.sin

class DeviceRecording internal constructor(
    val file: File,
    val durationMs: Int,
    val sampleRate: Int,
    /** Device clock (epoch seconds) when the recording was made. */
    val recordedAtSeconds: Long,
) {
    val name: String get() = file.name

    /** A recording still being written: listed, but refused for download and delete. */
    @Volatile
    var locked: Boolean = false

    fun bytes(): ByteArray = file.readBytes()

    fun crc32Hex(): String = "%08x".format(CRC32().apply { update(bytes()) }.value)

    companion object {
        const val SAMPLE_RATE = 8_000

        /** Records [durationMs] of a [frequencyHz] tone into [file] as 16-bit mono PCM WAV. */
        internal fun record(file: File, durationMs: Int, frequencyHz: Double, recordedAtSeconds: Long): DeviceRecording {
            val samples = SAMPLE_RATE.toLong() * durationMs / 1000
            val pcm = ByteArrayOutputStream()
            for (i in 0 until samples) {
                val value = (sin(2 * PI * frequencyHz * i / SAMPLE_RATE) * 12_000).toInt()
                pcm.write(value and 0xFF)
                pcm.write((value shr 8) and 0xFF)
            }
            val data = pcm.toByteArray()
            val wav = ByteArrayOutputStream().apply {
                write("RIFF".toByteArray()); le32(36 + data.size)
                write("WAVE".toByteArray())
                write("fmt ".toByteArray()); le32(16); le16(1); le16(1)
                le32(SAMPLE_RATE); le32(SAMPLE_RATE * 2); le16(2); le16(16)
                write("data".toByteArray()); le32(data.size)
                write(data)
            }
            file.writeBytes(wav.toByteArray())
            return DeviceRecording(file, durationMs, SAMPLE_RATE, recordedAtSeconds)
        }

        /** Duration of a PCM WAV file from its header (byte rate and data size); null for other files. */
        fun wavDurationMs(file: File): Long? = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(12).also { raf.readFully(it) }
                if (String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") return null
                var byteRate = 0L
                while (raf.filePointer + 8 <= raf.length()) {
                    val chunk = ByteArray(8).also { raf.readFully(it) }
                    val size = le32(chunk, 4)
                    when (String(chunk, 0, 4)) {
                        "fmt " -> ByteArray(size.toInt()).also { raf.readFully(it); byteRate = le32(it, 8) }
                        "data" -> return if (byteRate > 0) size * 1000 / byteRate else null
                        else -> raf.seek(raf.filePointer + size)
                    }
                }
                null
            }
        }.getOrNull()

        private fun le32(bytes: ByteArray, at: Int): Long =
            (0..3).fold(0L) { acc, i -> acc or ((bytes[at + i].toLong() and 0xFF) shl (8 * i)) }

        private fun ByteArrayOutputStream.le16(value: Int) { write(value and 0xFF); write((value shr 8) and 0xFF) }

        private fun ByteArrayOutputStream.le32(value: Int) { le16(value and 0xFFFF); le16((value shr 16) and 0xFFFF) }
    }
}
