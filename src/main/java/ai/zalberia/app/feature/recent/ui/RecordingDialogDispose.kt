/*
 * The dispose result for the recording dialog: when disposed, it cancels and deletes the recording
 * unless a save was under way.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.runtime.DisposableEffectResult

internal class RecordingDialogDispose(
    private val isSaving: Boolean,
    private val recorder: AudioRecorderController,
) : DisposableEffectResult {
    override fun dispose() {
        // isSaving is fixed when this object is built, so the decision uses that captured value.
        if (isSaving.not()) {
            recorder.cancelAndDelete()
        }
    }
}
