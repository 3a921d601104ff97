/*
 * Builds the organize screen's state as one StateFlow by merging the repository's folders with the
 * signed-in user's unassigned count and local refresh and error flags. The user id from Clerk
 * selects which unassigned count is observed, falling back to 0 when signed out. Each folder
 * action raises the shared spinner, clears the error, calls the repository, then reloads folders,
 * storing the exception message on failure.
 */
package ai.zalberia.app.feature.organize.vm

import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.feature.organize.domain.OrganizeRepository
import ai.zalberia.app.feature.organize.domain.model.createUnassignedFolderItem
import androidx.lifecycle.ViewModel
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

class OrganizeViewModel(
  private val repo: OrganizeRepository = AppGraph.organizeRepository,
) : ViewModel() {
  /**
   * One spinner flag shared by every action below, not one per action.
   */
  private val isRefreshing = MutableStateFlow(false)
  private val error = MutableStateFlow<String?>(null)
  /**
   * Set only after a refresh succeeds, so a failed first load is retried by the next loadIfNeeded
   * call.
   */
  private var hasLoaded = false

  // Id of the signed-in Clerk user, or null when signed out.
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  private val userIdFlow: StateFlow<String?> =
    Clerk.userFlow
      .map { it?.id }
      .distinctUntilChanged()
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

  /**
   * flatMapLatest cancels the previous user's count subscription when the id changes.
   */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  private val unassignedCountFlow: StateFlow<Int> =
    userIdFlow
      .flatMapLatest { uid -> if (uid == null) flowOf(0) else repo.observeUnassignedCount(uid) }
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

  /**
   * combine emits only once all four sources have emitted; until then subscribers see the default
   * OrganizeUiState().
   */
  val uiState: StateFlow<OrganizeUiState> =
    combine(repo.observeFolders(), unassignedCountFlow, isRefreshing, error) {
        folders, unassigned, refreshing, err ->
        val display = buildList {
          // A count of 3 puts an unassigned pseudo-folder first, then the real folders; a count of
          // 0 shows only the real folders.
          if (unassigned > 0) add(createUnassignedFolderItem(unassigned))
          addAll(folders)
        }
        OrganizeUiState(folders = display, isRefreshing = refreshing, error = err)
      }
      .stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        OrganizeUiState(),
      )

  fun loadIfNeeded() {
    if (hasLoaded) return
    refresh()
  }

  fun refresh() {
    viewModelScope.launch {
      isRefreshing.value = true
      error.value = null
      try {
        repo.refreshFolders()
        hasLoaded = true
      } catch (e: Exception) {
        error.value = e.message ?: "同步失败"
      } finally {
        isRefreshing.value = false
      }
    }
  }

  /**
   * If createFolder throws, the following refresh is skipped and only the error is set.
   */
  fun createFolder(title: String) {
    viewModelScope.launch {
      isRefreshing.value = true
      error.value = null
      try {
        repo.createFolder(title)
        repo.refreshFolders()
      } catch (e: Exception) {
        error.value = e.message ?: "创建失败"
      } finally {
        isRefreshing.value = false
      }
    }
  }

  fun renameFolder(folderId: String, newTitle: String) {
    viewModelScope.launch {
      isRefreshing.value = true
      error.value = null
      try {
        repo.renameFolder(folderId, newTitle)
        repo.refreshFolders()
      } catch (e: Exception) {
        error.value = e.message ?: "重命名失败"
      } finally {
        isRefreshing.value = false
      }
    }
  }

  fun deleteFolder(folderId: String) {
    viewModelScope.launch {
      isRefreshing.value = true
      error.value = null
      try {
        repo.deleteFolder(folderId)
        repo.refreshFolders()
      } catch (e: Exception) {
        error.value = e.message ?: "删除失败"
      } finally {
        isRefreshing.value = false
      }
    }
  }

  /**
   * Only clears the message; it does not retry the failed action.
   */
  fun dismissError() { error.value = null }
}
