/*
 * Models one content change as either an upsert carrying the new content or a delete carrying only
 * an id and update time.
 */
package ai.zalberia.app.core.network.model

/**
 * Sealed, so a when over Upsert and Delete is exhaustive without an else branch.
 */
sealed interface SyncChange {
    val contentId: String
    val updatedAtEpochMs: Long

    data class Upsert(
        override val contentId: String,
        override val updatedAtEpochMs: Long,
        val content: RemoteContent,
    ) : SyncChange

    data class Delete(
        override val contentId: String,
        override val updatedAtEpochMs: Long,
    ) : SyncChange
}
