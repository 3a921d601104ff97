/*
 * Wraps the view model as a (Boolean) -> Unit object, so the UI can hold a callable instead of a
 * lambda.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel

internal class AutoResumeFunctionRef(
    private val viewModel: AiQuotaDetailViewModel,
) : (Boolean) -> Unit {
    /**
     * Forwards the flag unchanged.
     */
    override fun invoke(enabled: Boolean) {
        viewModel.updateAutoResumeProcessing(enabled)
    }
}
