/*
 * Shows snackbars on the content detail screen for audio not ready to share, share errors and
 * copied transcripts; each call suspends until its snackbar is dismissed.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.R
import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun showAudioNotReadySnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.recent_audio_not_ready_to_share))
}

internal suspend fun showShareErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    shareError: String,
) {
    // The error text is shown exactly as given, not looked up as a resource.
    snackbarHostState.showSnackbar(shareError)
}

internal suspend fun showTranscriptCopiedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.recent_transcript_copied))
}
