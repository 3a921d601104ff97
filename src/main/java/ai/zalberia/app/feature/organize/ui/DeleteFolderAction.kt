/*
 * Records the folder as the one pending deletion, then closes the menu by clearing the shared menu
 * target id.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.feature.organize.domain.model.FolderItem
import androidx.compose.runtime.MutableState

internal class DeleteFolderAction(
    private val folder: FolderItem,
    private val deleteTarget: MutableState<FolderItem?>,
    private val menuTargetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = folder
        menuTargetId.value = null
    }
}
