package app.ui.feedback

import androidx.compose.material3.SnackbarHostState

/** Shows a snackbar with a fixed [message] when its action is invoked. */
class ShowSnackbarAction(
    private val hostState: SnackbarHostState,
    private val message: String,
) {
    suspend fun run() {
        hostState.showSnackbar(message = message)
    }
}
