/*
 * Builds the state for one folder's detail screen and runs that folder's edit actions through
 * OrganizeRepository. The id of the user from Clerk.userFlow drives the user-scoped streams: the
 * unassigned count and the folder contents. The folder header, the contents, the other folders,
 * and the shared loading and error flags are then merged into one uiState. Each action method
 * launches a coroutine that sets isLoading, clears error, calls the repository, and records any
 * exception message. The screen sees the new data through the repository's observe streams, not
 * through return values.
 */
package ai.zalberia.app.feature.organize.vm

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.feature.organize.domain.OrganizeRepository
import ai.zalberia.app.feature.organize.domain.model.FolderContentItem
import ai.zalberia.app.feature.organize.domain.model.FolderItem
import ai.zalberia.app.feature.organize.domain.model.createUnassignedFolderItem
import ai.zalberia.app.feature.organize.domain.model.isUnassignedFolderId
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dradalin.api.Clerk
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

class FolderDetailViewModel(
    private val folderId: String,
    private val repo: OrganizeRepository = AppGraph.organizeRepository
) : ViewModel() {
    
    /**
     * Builds only FolderDetailViewModel (or a supertype of it) for the folder id it holds, and
     * throws IllegalArgumentException for any other requested class.
     */
    class Factory(private val folderId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(FolderDetailViewModel::class.java)) {
                return FolderDetailViewModel(folderId) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Decided once from the constructor id, and it picks which source folderFlow uses and whether
     * otherFoldersFlow adds the unassigned entry.
     */
    private val isSystemFolder = isUnassignedFolderId(folderId)
    /**
     * Every action method writes this same flag and error below, so the screen shows one status
     * shared by all of them.
     */
    private val isLoading = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    /**
     * distinctUntilChanged keeps user updates that carry the same id from restarting the
     * flatMapLatest streams below. While signed out, the value is null.
     */
    private val userIdFlow: StateFlow<String?> = Clerk.userFlow
        .map { it?.id }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest cancels the previous user's count observation when the id changes. Without a
     * user the count is 0.
     */
    private val unassignedCountFlow: StateFlow<Int> = userIdFlow.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(0)
        } else {
            repo.observeUnassignedCount(uid)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // For system folder, create a dummy FolderItem
    private val folderFlow: StateFlow<FolderItem?> = if (isSystemFolder) {
        // The synthetic folder is rebuilt each time the count changes, so its header follows the
        // count. It starts with a count of 0.
        unassignedCountFlow.map { count ->
            createUnassignedFolderItem(count)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), createUnassignedFolderItem(0))
    } else {
        // A regular folder is observed by id alone, without the user id, and stays null until the
        // repository emits.
        repo.observeFolder(folderId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    }

    /**
     * The system folder's id also goes to observeFolderContents, so the repository decides what
     * that id returns.
     */
    private val contentsFlow: StateFlow<List<FolderContentItem>> = userIdFlow.flatMapLatest { uid ->
        if (uid == null) {
            flowOf(emptyList())
        } else {
            repo.observeFolderContents(uid, folderId)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Example: folders [A, B, C], viewing B, with 3 unassigned items, gives [Unassigned(3), A, C].
     * Viewing the unassigned folder itself, or a count of 0, gives only the filtered list.
     */
    private val otherFoldersFlow: StateFlow<List<FolderItem>> = repo.observeFolders()
        .combine(unassignedCountFlow) { folders, unassignedCount ->
            val filteredFolders = folders.filter { it.id != folderId }
            // Add unassigned folder at the beginning if not empty and not currently viewing it
            if (!isSystemFolder && unassignedCount > 0) {
                listOf(createUnassignedFolderItem(unassignedCount)) + filteredFolders
            } else {
                filteredFolders
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * userId is left null here and filled in by uiState, because this combine already takes five
     * flows.
     */
    private val baseUiState: StateFlow<FolderDetailUiState> = combine(
        folderFlow,
        contentsFlow,
        otherFoldersFlow,
        isLoading,
        error
    ) { folder, contents, otherFolders, loading, err ->
        FolderDetailUiState(
            folder = folder,
            contents = contents,
            otherFolders = otherFolders,
            isLoading = loading,
            error = err,
            userId = null
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FolderDetailUiState())

    /**
     * The UI collects only this flow. With WhileSubscribed(5000), the upstream observations stay
     * alive for 5 s after the last collector stops.
     */
    val uiState: StateFlow<FolderDetailUiState> = combine(baseUiState, userIdFlow) { base, userId ->
        base.copy(userId = userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FolderDetailUiState())

    fun refresh() {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.refreshFolders()
            } catch (e: Exception) {
                // When the exception has no message, a fixed fallback string is shown instead. The
                // other actions do the same with their own strings.
                error.value = e.message ?: "同步失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun renameFolder(newTitle: String) {
        // For example, "  Trips " is saved as "Trips", while an all-blank title returns at once
        // and leaves the loading and error state untouched.
        val trimmed = newTitle.trim()
        if (trimmed.isEmpty()) {
            return
        }
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.renameFolder(folderId, trimmed)
            } catch (e: Exception) {
                error.value = e.message ?: "重命名失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun deleteFolder(onSuccess: () -> Unit) {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.deleteFolder(folderId)
                // Runs only if the repository call returned without throwing, and it runs inside
                // the launched coroutine.
                onSuccess()
            } catch (e: Exception) {
                error.value = e.message ?: "删除失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun updateDescription(description: String) {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.updateDescription(folderId, description)
            } catch (e: Exception) {
                error.value = e.message ?: "更新失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun generateDescription() {
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.generateDescription(folderId)
            } catch (e: Exception) {
                error.value = e.message ?: "生成失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    fun moveContents(contentIds: List<String>, targetFolderId: String, onSuccess: () -> Unit) {
        // An empty selection is a no-op. No loading state is shown and the callback is not called.
        if (contentIds.isEmpty()) return
        viewModelScope.launch {
            isLoading.value = true
            error.value = null
            try {
                repo.moveContents(contentIds, targetFolderId)
                onSuccess()
            } catch (e: Exception) {
                error.value = e.message ?: "移动失败"
            } finally {
                isLoading.value = false
            }
        }
    }

    /**
     * Only clears the message. A failed action is not retried.
     */
    fun dismissError() {
        error.value = null
    }
}
