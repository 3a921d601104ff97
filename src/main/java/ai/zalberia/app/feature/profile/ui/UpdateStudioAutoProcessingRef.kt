/*
 * Wraps the view model as a (Boolean) -> Unit callback that passes the auto-processing flag
 * through to it.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel

internal class UpdateStudioAutoProcessingRef(
    private val viewModel: AiQuotaDetailViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateStudioAutoProcessing(enabled)
    }
}
