/*
 * Lists the states a content card can show, from upload through processing to an end state, and
 * says which ones draw a progress indicator.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ContentCardState {
    UPLOADING,
    UPLOAD_FAILED,
    AUDIO_ENHANCING,
    TRANSCRIBING,
    PROCESSING,
    INDEXING,
    WAITING_FOR_QUOTA,
    PROCESSING_FAILED,
    NO_TRANSCRIPT,
    COMPLETED;

    /**
     * The when names every constant and has no else, so adding a state will not compile until it
     * is placed in one branch.
     */
    val showsProgressIndicator: Boolean
        get() = when (this) {
            UPLOADING,
            AUDIO_ENHANCING,
            TRANSCRIBING,
            PROCESSING,
            -> true

            INDEXING,
            WAITING_FOR_QUOTA,
            UPLOAD_FAILED,
            PROCESSING_FAILED,
            NO_TRANSCRIPT,
            COMPLETED,
            -> false
        }
}
