// Stand-in for the Zalberia recording device, its media side under Robolectric: Robolectric's
// MediaMetadataRetriever only answers metadata registered beforehand, while the app reads the
// duration of a recording it downloaded to a path of its own choosing. This shadow reads that
// duration from the WAV file's header, so the device's recordings carry their real length into
// the app. Registered for every test in src/test/resources/robolectric.properties.
package ai.zalberia.app.testing.device

import android.media.MediaMetadataRetriever
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class WavMetadataRetrieverShadow : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        this.path = path
    }

    @Implementation
    override fun extractMetadata(keyCode: Int): String? =
        super.extractMetadata(keyCode)
            ?: path?.takeIf { keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION }
                ?.let { DeviceRecording.wavDurationMs(File(it)) }
                ?.toString()
}
