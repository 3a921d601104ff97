// Stand-in for the device's audio hardware under the Robolectric host: writes and reads the PCM
// WAV files the host's media shadows (HostMediaRecorder, HostMediaMetadataRetriever,
// HostMediaPlayer) work with.
package ai.zalberia.app.testing.media

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object WavAudio {
    private const val SAMPLE_RATE = 8_000
    private const val BYTES_PER_SAMPLE = 2

    /** Writes a mono 16-bit PCM WAV holding a quiet 440 Hz tone of the given length. */
    fun writeTone(file: File, durationMs: Long) {
        val samples = (durationMs * SAMPLE_RATE / 1000).toInt()
        val dataSize = samples * BYTES_PER_SAMPLE
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * BYTES_PER_SAMPLE)
            .putShort(BYTES_PER_SAMPLE.toShort()).putShort(16)
        buffer.put("data".toByteArray()).putInt(dataSize)
        for (i in 0 until samples) {
            buffer.putShort((sin(2 * PI * 440 * i / SAMPLE_RATE) * 3_000).toInt().toShort())
        }
        file.parentFile?.mkdirs()
        file.writeBytes(buffer.array())
    }

    /**
     * The duration a WAV file's own header gives (data size over byte rate), or null when the file
     * is not a readable WAV.
     */
    fun durationMs(file: File): Long? = runCatching {
        RandomAccessFile(file, "r").use { input ->
            val header = ByteArray(12).also { input.readFully(it) }
            if (String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") return null
            var byteRate = 0L
            val chunk = ByteArray(8)
            while (input.filePointer + 8 <= input.length()) {
                input.readFully(chunk)
                val id = String(chunk, 0, 4)
                val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                when (id) {
                    "fmt " -> {
                        val fmt = ByteArray(size.toInt()).also { input.readFully(it) }
                        byteRate = ByteBuffer.wrap(fmt, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong()
                    }
                    "data" -> return if (byteRate > 0) size * 1000 / byteRate else null
                    else -> input.seek(input.filePointer + size + (size and 1))
                }
            }
            null
        }
    }.getOrNull()
}
