/*
 * Wraps a flow of content entity lists so that each list reaches the collector as ContentItem
 * values built by the repository.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.feature.recent.domain.model.ContentItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveFeedFlow(
    private val upstream: Flow<List<ContentEntity>>,
    private val repository: RecentRepositoryImpl,
) : Flow<List<ContentItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContentItem>>) {
        // Each collect call collects upstream anew.
        upstream.collect(ObserveFeedFlowCollector(collector, repository))
    }
}
