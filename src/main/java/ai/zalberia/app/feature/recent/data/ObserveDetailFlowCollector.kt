/*
 * Maps each stored content row and its attached file storages into a ContentDetail and forwards it
 * downstream, passing a null row through as null. The repository decodes the tags and converts the
 * files, and each enum-like field goes through its domain type's fromApi factory. Nothing is
 * buffered, so each upstream value leads to one downstream emit, in the same order.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.model.ContentWithFileStorages
import ai.zalberia.app.feature.recent.domain.model.ContentDetail
import ai.zalberia.app.feature.recent.domain.model.ContentSource
import ai.zalberia.app.feature.recent.domain.model.ContentType
import ai.zalberia.app.feature.recent.domain.model.ProcessingReason
import ai.zalberia.app.feature.recent.domain.model.ProcessingStage
import ai.zalberia.app.feature.recent.domain.model.ProcessingStatus
import ai.zalberia.app.feature.recent.domain.model.SyncStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveDetailFlowCollector(
    private val downstream: FlowCollector<ContentDetail?>,
    private val repository: RecentRepositoryImpl,
) : FlowCollector<ContentWithFileStorages?> {
    /**
     * Runs inside the upstream's collection, so a suspending downstream emit also holds back the
     * upstream until the consumer takes the value.
     */
    override suspend fun emit(value: ContentWithFileStorages?) {
        downstream.emit(
            if (value != null) {
                ContentDetail(
                    id = value.content.id,
                    serverContentId = value.content.serverContentId,
                    title = value.content.title,
                    extractedText = value.content.extractedText,
                    rawTextContent = value.content.rawTextContent,
                    polishedText = value.content.polishedText,
                    tags = repository.parseTags(value.content.tagsJson),
                    source = ContentSource.fromApi(value.content.source),
                    contentType = ContentType.fromApi(value.content.contentType),
                    syncStatus = SyncStatus.fromApi(value.content.syncStatus),
                    processingStage = ProcessingStage.fromApi(value.content.processingStage),
                    processingStatus = ProcessingStatus.fromApi(value.content.processingStatus),
                    processingReason = ProcessingReason.fromApi(value.content.processingReason),
                    processingProgress = value.content.processingProgress,
                    processingError = value.content.processingError,
                    audioDurationSec = value.content.audioDurationSec,
                    audioFileName = value.content.audioFileName,
                    localAudioPath = value.content.localAudioPath,
                    localImagePath = value.content.localImagePath,
                    createdAtEpochMs = value.content.createdAtEpochMs,
                    updatedAtEpochMs = value.content.updatedAtEpochMs,
                    files = value.fileStorages.map { with(repository) { it.toDomain() } },
                )
            } else {
                // A null upstream value is forwarded as a null detail rather than dropped, so
                // observers still see it.
                null
            },
        )
    }
}
