// Stand-in for audio playback under the Robolectric host: Robolectric's MediaPlayer refuses a data
// source it was not told about, so this shadow describes each local file by the duration its own
// WAV header gives.
package ai.zalberia.app.testing.media

import android.media.MediaPlayer
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class HostMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        WavAudio.durationMs(File(path))?.let {
            addMediaInfo(DataSource.toDataSource(path), MediaInfo(it.toInt(), 0))
        }
        super.setDataSource(path)
    }
}
