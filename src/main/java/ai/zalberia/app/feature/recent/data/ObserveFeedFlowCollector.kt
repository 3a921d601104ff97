/*
 * Converts each emitted list of content entities into feed items through the repository's toItem,
 * one item per entity in the same order.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.feature.recent.domain.model.ContentItem
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveFeedFlowCollector(
    private val downstream: FlowCollector<List<ContentItem>>,
    private val repository: RecentRepositoryImpl,
) : FlowCollector<List<ContentEntity>> {
    override suspend fun emit(value: List<ContentEntity>) {
        // An empty list is forwarded as an empty list.
        downstream.emit(value.map(repository::toItem))
    }
}
