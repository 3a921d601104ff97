// Stand-in for the microphone under the Robolectric host: Robolectric's MediaRecorder writes no
// file, so this shadow writes what was "recorded" between start and stop as a real WAV file at the
// output path, as long as the recording ran.
package ai.zalberia.app.testing.media

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class HostMediaRecorder : ShadowMediaRecorder() {
    private var startedAtMs = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAtMs = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { WavAudio.writeTone(File(it), System.currentTimeMillis() - startedAtMs) }
    }
}
