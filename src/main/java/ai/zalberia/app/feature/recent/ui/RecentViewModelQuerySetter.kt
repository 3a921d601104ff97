/*
 * A callback object that passes each search query string unchanged to the view model's setQuery.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentViewModel

internal class RecentViewModelQuerySetter(
    private val viewModel: RecentViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
