/*
 * Turns a flow of stored content with its file storages into a flow of ContentDetail, converting
 * each emission through the repository.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ai.zalberia.app.core.database.model.ContentWithFileStorages

internal class ObserveDetailFlow(
    private val upstream: Flow<ContentWithFileStorages?>,
    private val repository: RecentRepositoryImpl,
) : Flow<ContentDetail?> {
    override suspend fun collect(collector: FlowCollector<ContentDetail?>) {
        // Every collect call starts a fresh upstream collection.
        upstream.collect(ObserveDetailFlowCollector(collector, repository))
    }
}
