/*
 * Statistics from a sync run: applied changes, pages, and optional server time in epoch
 * milliseconds.
 */
package ai.zalberia.app.core.sync

data class SyncStats(
    val appliedChanges: Int,
    val pages: Int,
    val serverTimeEpochMs: Long?
)
