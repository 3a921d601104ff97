/*
 * Builds the state of one content item's detail screen and runs its actions. The signed-in user id
 * drives a repository subscription for the item. That detail is merged with private progress
 * flags, a deleted flag and an error message into one ContentDetailUiState, which picks the
 * preferred audio and image files, resolves usable local paths and decides whether each primary
 * file needs downloading. Each action reads the user id from uiState.value, sets its flag, clears
 * the error and calls the repository in viewModelScope. On failure it stores a localized message,
 * and it resets the flag in finally.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.feature.recent.domain.RecentRepository
import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.FileStorage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dradalin.api.Clerk
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Enhanced audio first, then newest upload, then largest file.
internal fun ContentDetail?.audioFilesSortedByPreference(): List<FileStorage> =
    (this?.files ?: emptyList())
        .filter { it.mimeType.lowercase(Locale.US).startsWith("audio") }
        .sortedWith(
            compareByDescending<FileStorage> { looksLikeEnhancedAudio(it) }
                .thenByDescending { it.uploadedAtEpochMs }
                .thenByDescending { it.fileSize }
        )

/**
 * Keeps files whose MIME type starts with image, ignoring case, and orders them newest upload
 * first; a null detail gives an empty list.
 */
internal fun ContentDetail?.imageFilesSortedByPreference(): List<FileStorage> =
    (this?.files ?: emptyList())
        .filter { it.mimeType.lowercase(Locale.US).startsWith("image") }
        .sortedByDescending { it.uploadedAtEpochMs }

/**
 * Matches substrings without regard to case over the file name and the original name joined by a
 * space. For example, "take1" and "Take1_Denoise.wav" become "take1 take1_denoise.wav", which
 * contains "denoise", so that file ranks ahead of every audio file that does not match.
 */
private fun looksLikeEnhancedAudio(file: FileStorage): Boolean {
    val names = "${file.fileName} ${file.originalName}".lowercase(Locale.US)
    return names.contains("enhanced") || names.contains("denoise") || names.contains("noise_reduced") || names.contains("noise-reduced") || names.contains("cleaned")
}

/**
 * True only for a file that exists and holds at least one byte, so an empty file is unusable; any
 * exception thrown while checking also yields false.
 */
internal fun isUsableFile(path: String): Boolean =
    runCatching { (File(path).exists()) && (File(path).length() > 0L) }.getOrElse { false }

/**
 * contentId is fixed for the ViewModel's lifetime, and repo defaults to the app graph's
 * repository, which is the one Factory uses.
 */
class ContentDetailViewModel(
    private val contentId: String,
    private val repo: RecentRepository = AppGraph.recentRepository
) : ViewModel() {
    /**
     * Private progress flags: each turns true when its action's coroutine starts and false again
     * in that action's finally block, and they reach the UI only through the combined flows below.
     */
    private val isDownloading = MutableStateFlow(false)
    private val isDownloadingImage = MutableStateFlow(false)
    private val isPolishing = MutableStateFlow(false)
    private val isSavingEdits = MutableStateFlow(false)
    /**
     * Shared by runProcessingAction, retryUpload and deleteContent, so the UI sees a single busy
     * state for all three.
     */
    private val isBusy = MutableStateFlow(false)
    /**
     * Set only after a successful delete and never reset.
     */
    private val isDeleted = MutableStateFlow(false)
    /**
     * Holds the latest localized failure message; every action clears it before starting, and
     * dismissError clears it on demand.
     */
    private val error = MutableStateFlow<String?>(null)
    /**
     * Emits the user id, or null when there is no user, and skips repeated values.
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick resubscribe does not restart it.
     */
    private val userIdFlow = Clerk.userFlow.map { user -> user?.id }.distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * flatMapLatest cancels the previous user's repository subscription whenever the id changes;
     * with no user the detail is null, which yields an empty screen state.
     */
    private val detailFlow = userIdFlow.flatMapLatest { id ->
        if (id == null) flowOf(null) else repo.observeDetail(id, contentId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * combine's typed overloads take at most five flows, so the detail and four flags are first
     * packed into DetailTransientCoreState, and isBusy joins in a second combine.
     */
    private val transientState = combine(detailFlow, isDownloading, isDownloadingImage, isPolishing, isSavingEdits) { detail, downloadingAudio, downloadingImage, polishing, savingEdits ->
        DetailTransientCoreState(
            detail = detail,
            isDownloadingAudio = downloadingAudio,
            isDownloadingImage = downloadingImage,
            isPolishing = polishing,
            isSavingEdits = savingEdits
        )
    }.combine(isBusy) { core, busy ->
        DetailTransientState(
            detail = core.detail,
            isDownloadingAudio = core.isDownloadingAudio,
            isDownloadingImage = core.isDownloadingImage,
            isPolishing = core.isPolishing,
            isSavingEdits = core.isSavingEdits,
            isBusy = busy
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        DetailTransientState(null, false, false, false, false, false)
    )

    /**
     * Recomputes the screen state whenever the detail, a flag, the deleted flag or the error
     * changes, re-sorting the files and checking the disk for each candidate path on every
     * emission.
     */
    private val baseUiState = combine(transientState, isDeleted, error) { state, isDeletedValue, errorMessage ->
        val detail = state.detail
        val audioFiles = detail.audioFilesSortedByPreference()
        val imageFiles = detail.imageFilesSortedByPreference()
        val primaryAudio = audioFiles.firstOrNull()
        val primaryImage = imageFiles.firstOrNull()
        // First locally usable file in preference order; falls back to the detail's own local path.
        val primaryAudioPath = audioFiles.firstNotNullOfOrNull { file ->
            file.localPath?.takeIf(::isUsableFile)
        }
        val primaryImagePath = imageFiles.firstNotNullOfOrNull { file ->
            file.localPath?.takeIf(::isUsableFile)
        }
        ContentDetailUiState(
            content = detail,
            primaryAudio = primaryAudio,
            primaryImage = primaryImage,
            resolvedAudioPath = primaryAudioPath ?: detail?.localAudioPath?.takeIf(::isUsableFile),
            resolvedImagePath = primaryImagePath ?: detail?.localImagePath?.takeIf(::isUsableFile),
            shouldDownloadPrimaryAudio = primaryAudio != null && primaryAudio.localPath?.let(::isUsableFile) != true,
            shouldDownloadPrimaryImage = primaryImage != null && primaryImage.localPath?.let(::isUsableFile) != true,
            isDownloadingAudio = state.isDownloadingAudio,
            isDownloadingImage = state.isDownloadingImage,
            isPolishing = state.isPolishing,
            isSavingEdits = state.isSavingEdits,
            isBusy = state.isBusy,
            isDeleted = isDeletedValue,
            error = errorMessage
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ContentDetailUiState())

    /**
     * Adds the user id last so that the action methods can read it from uiState.value. Until a
     * collector has started these flows, that value is the default state with a null user id, and
     * every action below returns without doing anything.
     */
    val uiState = combine(baseUiState, userIdFlow) { state, userId ->
        state.copy(userId = userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ContentDetailUiState())

    /**
     * Returns early when there is no user or primary audio, when the primary already has a usable
     * local file, or while an audio download is running; otherwise asks the repository to download
     * that file.
     */
    fun ensurePrimaryAudioDownloaded() {
        val state = uiState.value
        val userId = state.userId ?: return
        val audio = state.primaryAudio ?: return
        if (audio.localPath?.let(::isUsableFile) == true || isDownloading.value) return
        viewModelScope.launch {
            isDownloading.value = true
            error.value = null
            try {
                repo.ensureDownloaded(userId, audio)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.error_action_failed)
            } finally {
                isDownloading.value = false
            }
        }
    }

    /**
     * Works like ensurePrimaryAudioDownloaded but for the primary image. It has its own
     * in-progress flag, so an audio download and an image download can run at the same time.
     */
    fun ensurePrimaryImageDownloaded() {
        val state = uiState.value
        val userId = state.userId ?: return
        val image = state.primaryImage ?: return
        if (image.localPath?.let(::isUsableFile) == true || isDownloadingImage.value) return
        viewModelScope.launch {
            isDownloadingImage.value = true
            error.value = null
            try {
                repo.ensureDownloaded(userId, image)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.error_action_failed)
            } finally {
                isDownloadingImage.value = false
            }
        }
    }

    /**
     * Has no in-progress check, so each call launches its own request; the busy flag it sets is
     * shared with retryUpload and deleteContent.
     */
    fun runProcessingAction(action: ContentProcessingAction) {
        val userId = uiState.value.userId ?: return
        viewModelScope.launch {
            isBusy.value = true
            error.value = null
            try {
                repo.runProcessingAction(userId, contentId, action)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.recent_error_action_failed)
            } finally {
                isBusy.value = false
            }
        }
    }

    /**
     * Returns early while a polish is running, so repeated taps do not start a second request.
     */
    fun polishTranscript() {
        val userId = uiState.value.userId ?: return
        if (isPolishing.value) return
        viewModelScope.launch {
            isPolishing.value = true
            error.value = null
            try {
                repo.polishContent(userId, contentId)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.recent_error_action_failed)
            } finally {
                isPolishing.value = false
            }
        }
    }

    /**
     * onSuccess runs only after updateContent returns without throwing. An exception from
     * updateContent, or from onSuccess itself, is stored as the error message.
     */
    fun saveEdits(title: String?, bodyText: String?, tags: List<String>, onSuccess: () -> Unit) {
        val userId = uiState.value.userId ?: return
        if (isSavingEdits.value) return
        viewModelScope.launch {
            isSavingEdits.value = true
            error.value = null
            try {
                repo.updateContent(userId, contentId, title, bodyText, tags)
                onSuccess()
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.recent_error_action_failed)
            } finally {
                isSavingEdits.value = false
            }
        }
    }

    /**
     * Localizes failures with the upload-failed string rather than the generic action-failed one,
     * and shares the busy flag with the other content actions.
     */
    fun retryUpload() {
        val userId = uiState.value.userId ?: return
        viewModelScope.launch {
            isBusy.value = true
            error.value = null
            try {
                repo.retryUpload(userId, contentId)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.recent_state_upload_failed)
            } finally {
                isBusy.value = false
            }
        }
    }

    /**
     * isDeleted turns true only after the repository delete succeeds; a failed delete leaves it
     * false and sets the error.
     */
    fun deleteContent() {
        val userId = uiState.value.userId ?: return
        viewModelScope.launch {
            isBusy.value = true
            error.value = null
            try {
                repo.deleteContent(userId, contentId)
                isDeleted.value = true
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(AppGraph.context, e, R.string.recent_error_action_failed)
            } finally {
                isBusy.value = false
            }
        }
    }

    fun dismissError() {
        error.value = null
    }

    /**
     * Hands the reason tag and user id to the sync coordinator without touching any progress flag
     * or the error, and does nothing when there is no user id.
     */
    fun refreshFromCloud(reason: String = "content_detail_refresh") {
        val userId = uiState.value.userId ?: return
        AppGraph.contentSyncCoordinator.triggerDownstreamSync(reason, userId)
    }

    /**
     * Creates the ViewModel for one contentId with the default repository. isAssignableFrom
     * accepts a request for ContentDetailViewModel or any of its supertypes, and any other class
     * throws IllegalArgumentException.
     */
    class Factory(private val contentId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(ContentDetailViewModel::class.java)) {
                return ContentDetailViewModel(contentId) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Holder for the result of the first combine, which takes five flows.
     */
    private data class DetailTransientCoreState(
        val detail: ContentDetail?,
        val isDownloadingAudio: Boolean,
        val isDownloadingImage: Boolean,
        val isPolishing: Boolean,
        val isSavingEdits: Boolean
    )

    /**
     * The core state plus isBusy; transientState starts with a null detail and every flag false.
     */
    private data class DetailTransientState(
        val detail: ContentDetail?,
        val isDownloadingAudio: Boolean,
        val isDownloadingImage: Boolean,
        val isPolishing: Boolean,
        val isSavingEdits: Boolean,
        val isBusy: Boolean
    )
}
