/*
 * Forwards each processing action it receives to the detail view model's runProcessingAction, as a
 * one-argument callback.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.domain.model.ContentProcessingAction
import ai.zalberia.app.feature.recent.vm.ContentDetailViewModel

internal class ProcessingActionHandler(
    private val viewModel: ContentDetailViewModel,
) : (ContentProcessingAction) -> Unit {
    override fun invoke(action: ContentProcessingAction) {
        viewModel.runProcessingAction(action)
    }
}
