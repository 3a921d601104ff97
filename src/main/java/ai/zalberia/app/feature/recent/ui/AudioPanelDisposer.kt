/*
 * Releases whatever media player the shared state holds when the Compose effect that returned this
 * disposer leaves composition.
 */
package ai.zalberia.app.feature.recent.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AudioPanelDisposer(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
