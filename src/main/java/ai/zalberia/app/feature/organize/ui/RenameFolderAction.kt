/*
 * Records the folder as the rename target, then closes the menu by clearing the shared menu target
 * id.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.feature.organize.domain.model.FolderItem
import androidx.compose.runtime.MutableState

internal class RenameFolderAction(
    private val folder: FolderItem,
    private val renameTarget: MutableState<FolderItem?>,
    private val menuTargetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = folder
        menuTargetId.value = null
    }
}
