/*
 * Turns the view model's primary-image download request into a no-argument callback for UI code.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.ContentDetailViewModel

internal class EnsurePrimaryImageDownloadedAction(
    private val viewModel: ContentDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.ensurePrimaryImageDownloaded()
    }
}
