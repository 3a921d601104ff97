/*
 * Records microphone audio to a timestamped AAC file in the app cache. Use start, then either stop
 * or cancelAndDelete; a non-null recorder marks an active session.
 */
package ai.zalberia.app.feature.recent.ui

import android.content.Context
import android.media.MediaRecorder
import java.io.File

internal class AudioRecorderController(
    context: Context,
) {
    /**
     * Only the application context is kept, not the caller's context.
     */
    private val appContext = context.applicationContext

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var startedAtMs: Long = 0L

    fun start() {
        // Calling start again while a recording is active does nothing.
        if (recorder != null) return

        val outputFile = File(appContext.cacheDir, "recording-${System.currentTimeMillis()}.m4a")

        val newRecorder = MediaRecorder()
        try {
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputFile.absolutePath)
                prepare()
                start()
            }
        } catch (t: Throwable) {
            runCatching { newRecorder.release() }
            throw t
        }

        // Fields are assigned only after start succeeds.
        recorder = newRecorder
        currentFile = outputFile
        startedAtMs = System.currentTimeMillis()
    }

    fun stop(): File? {
        return try {
            recorder?.stop()
            recorder?.release()
            recorder = null

            currentFile
        } catch (_: Throwable) {
            // If stopping throws, the partial file is deleted and null returned.
            cancelAndDelete()
            null
        }
    }

    fun elapsedMs(): Long {
        // A zero start time means no session has started, so elapsed is 0.
        if (startedAtMs <= 0L) return 0L
        return System.currentTimeMillis() - startedAtMs
    }

    fun cancelAndDelete() {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null

        val file = currentFile
        if (file != null) runCatching { if (file.exists()) file.delete() }
        currentFile = null
        startedAtMs = 0L
    }
}
