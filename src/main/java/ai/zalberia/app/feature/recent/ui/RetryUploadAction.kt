/*
 * Exposes the view model's retryUpload as a no-argument callback for UI code.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.ContentDetailViewModel

internal class RetryUploadAction(
    private val viewModel: ContentDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryUpload()
    }
}
