/*
 * Bundles one content entity with its list of file storage entities, so callers receive both
 * together.
 */
package ai.zalberia.app.core.database.model

import ai.zalberia.app.core.database.entity.ContentEntity
import ai.zalberia.app.core.database.entity.FileStorageEntity

data class ContentWithFileStorages(
    val content: ContentEntity,
    val fileStorages: List<FileStorageEntity>
)
