/*
 * Wraps the view model as a (UsageMetricsRange) -> Unit object, so the UI can pass range choices
 * through a plain function type.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel
import ai.zalberia.app.feature.profile.vm.UsageMetricsRange

internal class UsageRangeFunctionRef(
    private val viewModel: AiQuotaDetailViewModel,
) : (UsageMetricsRange) -> Unit {
    /**
     * Hands the chosen range to the view model unchanged.
     */
    override fun invoke(range: UsageMetricsRange) {
        viewModel.selectRange(range)
    }
}
