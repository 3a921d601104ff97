/*
 * Routes an action picked on a recent card. A delete request is parked in the shared
 * pending-delete state so it can be confirmed later. Every other action goes straight to the view
 * model. Because the handler is a function object, it can be remembered and passed on as a plain
 * callback.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentCardActionKind
import ai.zalberia.app.feature.recent.vm.RecentCardActionUi
import ai.zalberia.app.feature.recent.vm.RecentViewModel
import androidx.compose.runtime.MutableState

internal class RecentCardActionHandler(
    private val viewModel: RecentViewModel,
    private val openedCardId: MutableState<String?>,
    private val pendingDeleteContent: MutableState<PendingDeleteContent?>,
) : (String, RecentCardActionUi, String) -> Unit {
    override fun invoke(
        contentId: String,
        action: RecentCardActionUi,
        title: String,
    ) {
        // Deleting asks for confirmation first; every other action runs immediately.
        if (action.kind == RecentCardActionKind.DELETE) {
            // Clears the opened card id so that no card is marked open while the delete
            // confirmation is pending.
            openedCardId.value = null
            pendingDeleteContent.value = PendingDeleteContent(contentId, title, action)
        } else {
            viewModel.performAction(contentId, action)
        }
    }
}
