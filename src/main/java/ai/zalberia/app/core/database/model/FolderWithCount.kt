/*
 * Pairs a folder entity with a non-null localCount, separate from the folder's nullable
 * contentCount.
 */
package ai.zalberia.app.core.database.model

import ai.zalberia.app.core.database.entity.FolderEntity

data class FolderWithCount(
    val folder: FolderEntity,
    val localCount: Int
)
