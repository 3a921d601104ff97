/*
 * Deletes a content item's file storage rows first, then the content row itself, both keyed by the
 * content id.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.dao.ContentDao
import ai.zalberia.app.core.database.dao.FileStorageDao

internal suspend fun deleteContentFilesAndRows(
    fileDao: FileStorageDao,
    contentId: String,
    contentDao: ContentDao
) {
    fileDao.deleteByContentId(contentId)
    contentDao.deleteById(contentId)
}
