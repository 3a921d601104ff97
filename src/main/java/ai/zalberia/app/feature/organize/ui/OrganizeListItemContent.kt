/*
 * Renders the grid cell at an index as a folder card and wires its callbacks to shared state. A
 * card shows its menu open only while the menu target id equals its folder id. The set, clear,
 * rename and delete actions all write that id.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.feature.organize.domain.model.FolderItem
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class OrganizeListItemContent(
    private val items: List<Any>,
    private val onOpenFolder: (String) -> Unit,
    private val menuTargetId: MutableState<String?>,
    private val renameTarget: MutableState<FolderItem?>,
    private val deleteTarget: MutableState<FolderItem?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item in the list must be a FolderItem, or this cast throws.
        val folder = items[index] as FolderItem
        val isMenuOpen = menuTargetId.value == folder.id
        // Keyed actions are rebuilt only when their folder or open callback changes, so they stay
        // stable across recompositions.
        FolderCard(
            item = folder,
            isOpen = isMenuOpen,
            onClick = remember(onOpenFolder, folder) { OpenFolderAction(onOpenFolder, folder) },
            onOpenMenu = remember(folder) { SetMenuTargetAction(folder, menuTargetId) },
            onDismissMenu = remember { ClearMenuTargetAction(menuTargetId) },
            onRename = remember(folder) { RenameFolderAction(folder, renameTarget, menuTargetId) },
            onDelete = remember(folder) { DeleteFolderAction(folder, deleteTarget, menuTargetId) },
        )
    }
}
