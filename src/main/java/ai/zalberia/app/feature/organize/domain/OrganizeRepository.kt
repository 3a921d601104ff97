/*
 * Declares the folder operations the organize feature works through. Observers return Flows for
 * all folders, one folder, a user's folder contents and that user's unassigned count. Suspend
 * calls refresh, create, rename, describe and delete folders and move content between folders. The
 * observe methods take no part in changes.
 */
package ai.zalberia.app.feature.organize.domain

import ai.zalberia.app.feature.organize.domain.model.FolderContentItem
import ai.zalberia.app.feature.organize.domain.model.FolderItem
import kotlinx.coroutines.flow.Flow

interface OrganizeRepository {
    fun observeFolders(): Flow<List<FolderItem>>
    fun observeFolder(folderId: String): Flow<FolderItem?>
    fun observeFolderContents(userId: String, folderId: String): Flow<List<FolderContentItem>>
    fun observeUnassignedCount(userId: String): Flow<Int>
    suspend fun refreshFolders()
    suspend fun createFolder(title: String)
    suspend fun renameFolder(folderId: String, newTitle: String)
    suspend fun updateDescription(folderId: String, description: String)
    suspend fun generateDescription(folderId: String)
    suspend fun deleteFolder(folderId: String)
    suspend fun moveContents(contentIds: List<String>, targetFolderId: String?)
    suspend fun setContentFolder(contentId: String, folderId: String?)
}
