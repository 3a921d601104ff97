/*
 * Keeps, per user id, an optional last server time and an update time, both in epoch milliseconds.
 */
package ai.zalberia.app.core.database.entity

data class SyncStateEntity(
    val userId: String,
    val lastServerTimeEpochMs: Long?,
    val updatedAtEpochMs: Long
)
