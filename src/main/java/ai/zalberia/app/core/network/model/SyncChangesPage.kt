/*
 * Carries one page of sync changes, the server clock and paging state.
 */
package ai.zalberia.app.core.network.model

data class SyncChangesPage(
    val changes: List<SyncChange>,
    val serverTimeEpochMs: Long,
    val hasMore: Boolean,
    val nextCursor: String?
)
