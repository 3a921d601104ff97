/*
 * Opens this folder's menu by storing its id as the shared target, replacing any previously open
 * folder's id.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.feature.organize.domain.model.FolderItem
import androidx.compose.runtime.MutableState

internal class SetMenuTargetAction(
    private val folder: FolderItem,
    private val menuTargetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuTargetId.value = folder.id
    }
}
