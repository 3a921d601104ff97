/*
 * Wraps commitNewTag as a no-argument callback, passing it the tag list and the new-tag text
 * state.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CommitNewTagAction(
    private val tags: SnapshotStateList<String>,
    private val newTagText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        commitNewTag(tags, newTagText)
    }
}
