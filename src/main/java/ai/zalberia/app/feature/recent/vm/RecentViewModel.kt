/*
 * Drives a recent-content screen: it turns the signed-in user's id and a source filter into a live
 * feed from the repository, groups the items that match the search text into today, yesterday and
 * earlier sections, and exposes everything as one uiState. Private MutableStateFlows hold the
 * filter, the search text and the syncing, creating, busy and error flags; two intermediate
 * StateFlows gather them and uiState merges those into one RecentUiState. Every command first
 * reads the current user id and returns at once when it is null, then runs its repository call in
 * viewModelScope and turns any exception into a localized error message.
 */
package ai.zalberia.app.feature.recent.vm

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.content.buildContentDisplaySubtitle
import ai.zalberia.app.core.content.buildContentDisplayTitle
import ai.zalberia.app.core.content.buildContentStateLabel
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.feature.recent.domain.RecentRepository
import ai.zalberia.app.feature.recent.domain.model.ContentCardState
import ai.zalberia.app.feature.recent.domain.model.ContentItem
import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.domain.model.ContentSourceFilter
import ai.zalberia.app.feature.recent.domain.model.SyncStatus

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.dradalin.api.Clerk

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class RecentViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: RecentRepository = AppGraph.recentRepository
    private val appContext: Context = application.applicationContext
    private val preferences: UserPreferencesRepository =
        UserPreferencesRepository(application.userPreferencesDataStore)

    private val filter = MutableStateFlow(ContentSourceFilter.ALL)
    private val query = MutableStateFlow("")
    private val isSyncing = MutableStateFlow(false)
    private val isCreating = MutableStateFlow(false)
    /**
     * Counts create, record and import coroutines still running, so isCreating stays true until
     * the last one ends. It is changed only inside viewModelScope coroutines, which run on the
     * main dispatcher, and each change happens after resuming there.
     */
    private var activeCreates = 0
    /**
     * Holds one card id at a time; a newer action overwrites it, so only the latest card shows as
     * busy.
     */
    private val busyContentId = MutableStateFlow<String?>(null)
    private val error = MutableStateFlow<String?>(null)
    /**
     * Used only with tryLock, so a refresh requested while another is running is dropped rather
     * than queued.
     */
    private val syncMutex = Mutex()

    /**
     * Keeps only the user id and drops repeats, so updates to the same user neither restart the
     * feed nor trigger a sync. It starts as null, so commands issued before the first emission do
     * nothing. The collector in init keeps it subscribed for the whole life of this object.
     */
    private val userIdFlow: StateFlow<String?> = Clerk.userFlow
        .map { it?.id }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * flatMapLatest cancels the previous feed whenever the user or filter changes; switching the
     * filter stops the old observeFeed collection and starts a new one with the new filter value.
     */
    private val itemsFlow: StateFlow<List<ContentItem>> = combine(
        userIdFlow,
        filter
    ) { userId, currentFilter -> userId to currentFilter }
        .flatMapLatest { (userId, currentFilter) ->
            if (userId == null) {
                // With no user the list is empty, so a signed-out screen shows no sections.
                flowOf(emptyList())
            } else {
                repo.observeFeed(userId, currentFilter)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The app language is combined in so section titles are rebuilt when it changes.
    private val baseUiState: StateFlow<RecentUiState> = combine(
        query,
        filter,
        itemsFlow,
        preferences.appLanguage
    ) { currentQuery, currentFilter, items, _language ->
        RecentUiState(
            query = currentQuery,
            filter = currentFilter,
            sections = buildSections(items, currentQuery)
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RecentUiState())

    /**
     * Because the flags are gathered here and only overlaid in uiState, a flag change reuses the
     * latest sections and does not rerun buildSections.
     */
    private val metaUiState: StateFlow<RecentUiMeta> = combine(
        isSyncing,
        isCreating,
        busyContentId,
        error,
        userIdFlow
    ) { syncing, creating, currentBusyContentId, currentError, userId ->
        RecentUiMeta(syncing, creating, currentBusyContentId, currentError, userId)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        RecentUiMeta(false, false, null, null, null)
    )

    /**
     * Both inputs are StateFlows and emit at once, so combine produces a merged state as soon as
     * uiState is collected; until then the value is an empty RecentUiState.
     */
    val uiState: StateFlow<RecentUiState> = combine(
        baseUiState,
        metaUiState
    ) { state, meta ->
        state.copy(
            isSyncing = meta.isSyncing,
            isCreating = meta.isCreating,
            busyContentId = meta.busyContentId,
            error = meta.error,
            userId = meta.userId
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RecentUiState())

    init {
        // Sync once a user is signed in and nothing is loaded yet, or when one user replaces another.
        viewModelScope.launch {
            // Trace: null then "a" refreshes only if no items are loaded yet; "a" then "b" always
            // refreshes because previousUserId is set; signing out emits null, which never
            // refreshes and resets previousUserId.
            var previousUserId: String? = null
            userIdFlow.collect { userId ->
                if (userId != null && (previousUserId != null || itemsFlow.value.isEmpty())) {
                    refresh()
                }
                previousUserId = userId
            }
        }
    }

    fun setFilter(value: ContentSourceFilter) {
        filter.value = value
    }

    fun setQuery(value: String) {
        query.value = value
    }

    fun dismissError() {
        error.value = null
    }

    /**
     * The user id is read before launching, so the sync runs for the user signed in at call time
     * even if the user changes while it runs.
     */
    fun refresh() {
        val userId = userIdFlow.value ?: return
        viewModelScope.launch {
            // The early return comes before the try block, so the finally unlock runs only when
            // this coroutine actually holds the lock.
            if (!syncMutex.tryLock()) return@launch
            isSyncing.value = true
            // A new attempt clears any earlier message, so a stale error is not shown while
            // syncing.
            error.value = null
            try {
                repo.refresh(userId)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(
                    appContext,
                    e,
                    R.string.recent_error_sync_failed
                )
            } finally {
                isSyncing.value = false
                syncMutex.unlock()
            }
        }
    }

    fun createTextContent(text: String) {
        val userId = userIdFlow.value ?: return
        viewModelScope.launch {
            // Incrementing before the call and decrementing in finally keeps the count right on
            // failure too. Example: two saves overlap, count 2; the first ends, count 1 and
            // isCreating stays true; the second ends, count 0 and isCreating becomes false.
            activeCreates++
            isCreating.value = true
            error.value = null
            try {
                repo.createTextContent(userId, text)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(
                    appContext,
                    e,
                    R.string.recent_error_create_text_failed
                )
            } finally {
                activeCreates--
                isCreating.value = activeCreates > 0
            }
        }
    }

    /**
     * durationSec may be null and is passed to the repository as given.
     */
    fun saveRecording(recordedFile: File, durationSec: Double?) {
        val userId = userIdFlow.value ?: return
        viewModelScope.launch {
            activeCreates++
            isCreating.value = true
            error.value = null
            try {
                repo.createRecordedAudioContent(userId, recordedFile, durationSec)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(
                    appContext,
                    e,
                    R.string.recent_error_save_recording_failed
                )
            } finally {
                activeCreates--
                isCreating.value = activeCreates > 0
            }
        }
    }

    /**
     * Follows the same counter, error and flag steps as createTextContent, with its own error
     * text.
     */
    fun importAudio(uri: Uri) {
        val userId = userIdFlow.value ?: return
        viewModelScope.launch {
            activeCreates++
            isCreating.value = true
            error.value = null
            try {
                repo.importAudioContent(userId, uri)
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(
                    appContext,
                    e,
                    R.string.recent_error_import_audio_failed
                )
            } finally {
                activeCreates--
                isCreating.value = activeCreates > 0
            }
        }
    }

    fun performAction(contentId: String, action: RecentCardActionUi) {
        val userId = userIdFlow.value ?: return
        viewModelScope.launch {
            // While this id is set, its card is shown as busy. The finally block clears it on both
            // success and failure, unless another card has become busy since.
            busyContentId.value = contentId
            error.value = null
            try {
                when (action.kind) {
                    // requireNotNull throws when a PROCESS action carries no processingAction; the
                    // catch below reports that as the generic action-failed error.
                    RecentCardActionKind.PROCESS ->
                        repo.runProcessingAction(
                            userId,
                            contentId,
                            requireNotNull(action.processingAction)
                        )
                    RecentCardActionKind.RETRY_UPLOAD ->
                        repo.retryUpload(userId, contentId)
                    RecentCardActionKind.DELETE ->
                        repo.deleteContent(userId, contentId)
                }
            } catch (e: Exception) {
                error.value = AppErrorLocalizer.localize(
                    appContext,
                    e,
                    R.string.recent_error_action_failed
                )
            } finally {
                busyContentId.compareAndSet(contentId, null)
            }
        }
    }

    private fun buildSections(items: List<ContentItem>, query: String): List<RecentSectionUi> {
        // Leading and trailing spaces are trimmed, so a query of only spaces shows every item.
        val normalizedQuery = query.trim()
        val filtered = if (normalizedQuery.isEmpty()) {
            items
        } else {
            // The non-null text fields are joined and searched without case; for example the query
            // "note" matches a title of "Meeting Notes".
            items.filter { item ->
                listOfNotNull(
                    item.title,
                    item.polishedText,
                    item.extractedText,
                    item.rawTextContent
                ).joinToString("\n").contains(normalizedQuery, ignoreCase = true)
            }
        }

        // No matches gives no sections at all, not empty headers.
        if (filtered.isEmpty()) return emptyList()

        // Days are taken in the device's default zone and recomputed on every call, so an item
        // moves from today to yesterday only when the sections are rebuilt.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val yesterday = today.minusDays(1)
        val todayItems = mutableListOf<RecentCardUi>()
        val yesterdayItems = mutableListOf<RecentCardUi>()
        val earlierItems = mutableListOf<RecentCardUi>()

        // Items keep their input order inside each section. A timestamp of 0 or one in the future
        // is neither today nor yesterday, so it lands in earlier.
        filtered.forEach { item ->
            val localDate = Instant.ofEpochMilli(item.createdAtEpochMs)
                .atZone(zone)
                .toLocalDate()
            val ui = item.toCardUi()
            when (localDate) {
                today -> todayItems += ui
                yesterday -> yesterdayItems += ui
                else -> earlierItems += ui
            }
        }

        // Sections always appear in the order today, yesterday, earlier, and empty ones are left
        // out.
        return buildList {
            if (todayItems.isNotEmpty()) {
                add(RecentSectionUi(appContext.getString(R.string.recent_section_today), todayItems))
            }
            if (yesterdayItems.isNotEmpty()) {
                add(RecentSectionUi(appContext.getString(R.string.recent_section_yesterday), yesterdayItems))
            }
            if (earlierItems.isNotEmpty()) {
                add(RecentSectionUi(appContext.getString(R.string.recent_section_earlier), earlierItems))
            }
        }
    }

    private fun ContentItem.toCardUi(): RecentCardUi {
        val displayTitle = buildContentDisplayTitle(
            title = title,
            rawTextContent = rawTextContent,
            extractedText = extractedText,
            contentType = contentType,
            audioFileName = audioFileName,
            createdAtEpochMs = createdAtEpochMs
        )
        // A failed upload replaces the normal subtitle with a hint to retry.
        val displaySubtitle = if (syncStatus == SyncStatus.SYNC_FAILED) {
            appContext.getString(R.string.recent_upload_failed_swipe_retry)
        } else {
            buildContentDisplaySubtitle(
                polishedText = polishedText,
                extractedText = extractedText,
                rawTextContent = rawTextContent,
                contentType = contentType,
                cardState = cardState
            )
        }
        // Action order is fixed: retry upload first when the upload failed, then the item's
        // processing actions in their given order, and delete always last.
        val actionItems = buildList {
            if (syncStatus == SyncStatus.SYNC_FAILED) {
                add(
                    RecentCardActionUi(
                        id = "retry-upload",
                        label = appContext.getString(R.string.recent_upload_again),
                        kind = RecentCardActionKind.RETRY_UPLOAD
                    )
                )
            }
            // Each processing action uses its enum name as the id, so ids stay distinct from
            // "retry-upload" and "delete" unless an enum value is given one of those names.
            availableProcessingActions.forEach { action ->
                add(
                    RecentCardActionUi(
                        id = action.name,
                        label = actionLabel(action),
                        kind = RecentCardActionKind.PROCESS,
                        processingAction = action
                    )
                )
            }
            add(
                RecentCardActionUi(
                    id = "delete",
                    label = appContext.getString(R.string.recent_delete_action),
                    kind = RecentCardActionKind.DELETE,
                    destructive = true
                )
            )
        }
        return RecentCardUi(
            id = id,
            source = source,
            contentType = contentType,
            title = displayTitle,
            subtitle = displaySubtitle,
            timeAgo = formatTimeAgo(createdAtEpochMs),
            state = cardState,
            stateLabel = cardStateLabel(cardState),
            progress = processingProgress?.toFloat()?.coerceIn(0f, 1f),
            actions = actionItems
        )
    }

    private fun ContentItem.bestText(): String {
        return listOfNotNull(polishedText, extractedText, rawTextContent)
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
    }

    private fun cardStateLabel(state: ContentCardState): String =
        buildContentStateLabel(state)

    /**
     * The when has no else branch, so a new ContentProcessingAction value will not compile until
     * it gets a label here.
     */
    private fun actionLabel(action: ContentProcessingAction): String = when (action) {
        ContentProcessingAction.CONTINUE_PROCESSING ->
            appContext.getString(R.string.recent_continue)
        ContentProcessingAction.RETRY ->
            appContext.getString(R.string.recent_retry)
        ContentProcessingAction.REPROCESS ->
            appContext.getString(R.string.recent_reprocess)
        ContentProcessingAction.RESTART ->
            appContext.getString(R.string.recent_restart)
    }

    private fun formatTimeAgo(epochMs: Long): String {
        // A zero or negative timestamp gives an empty string instead of a relative time.
        if (epochMs <= 0L) return ""
        return AppFormatters.relativeTime(appContext, epochMs)
    }
}
