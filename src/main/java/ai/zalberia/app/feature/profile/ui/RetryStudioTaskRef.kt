/*
 * Wraps the view model as a (String) -> Unit callback that retries the studio task with the given
 * id.
 */
package ai.zalberia.app.feature.profile.ui

import ai.zalberia.app.feature.profile.vm.AiQuotaDetailViewModel

internal class RetryStudioTaskRef(
    private val viewModel: AiQuotaDetailViewModel,
) : (String) -> Unit {
    override fun invoke(taskId: String) {
        viewModel.retryStudioTask(taskId)
    }
}
