/*
 * An immutable snapshot of the content detail screen. It holds the loaded content, the chosen
 * primary audio and image files with their resolved local paths, whether each still needs
 * downloading, per-action progress flags, deletion, an error message and the user id. Every field
 * has a default, so the no-argument form is the empty starting state.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.FileStorage

data class ContentDetailUiState(
    val content: ContentDetail? = null,

    val primaryAudio: FileStorage? = null,
    val primaryImage: FileStorage? = null,

    val resolvedAudioPath: String? = null,
    val resolvedImagePath: String? = null,

    val shouldDownloadPrimaryAudio: Boolean = false,
    val shouldDownloadPrimaryImage: Boolean = false,

    val isDownloadingAudio: Boolean = false,
    val isDownloadingImage: Boolean = false,

    val isPolishing: Boolean = false,
    val isSavingEdits: Boolean = false,

    val isBusy: Boolean = false,
    val isDeleted: Boolean = false,
    val error: String? = null,
    val userId: String? = null
)
