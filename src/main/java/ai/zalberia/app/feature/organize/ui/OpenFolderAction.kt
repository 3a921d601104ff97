/*
 * Passes the captured folder's id to the open callback, so callers get a no-argument click
 * handler.
 */
package ai.zalberia.app.feature.organize.ui

import ai.zalberia.app.feature.organize.domain.model.FolderItem

internal class OpenFolderAction(
    private val onOpenFolder: (String) -> Unit,
    private val folder: FolderItem,
) : () -> Unit {
    override fun invoke() {
        onOpenFolder(folder.id)
    }
}
