// Stand-in for the platform's media parser under the Robolectric host: Robolectric's
// MediaMetadataRetriever knows only metadata registered by hand, so this shadow reads the duration
// from the file's own WAV header.
package ai.zalberia.app.testing.media

import android.media.MediaMetadataRetriever
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class HostMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        WavAudio.durationMs(File(path))?.let {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString())
        }
        super.setDataSource(path)
    }
}
