/*
 * Immutable snapshot of one day's free quota counts and when it resets.
 */
package ai.zalberia.app.core.network.model

data class StudioDailyQuotaDto(
    val dateKey: String,
    val timezone: String,
    val freeLimit: Int,
    val usedCount: Int,
    val reservedCount: Int,
    val remainingCount: Int,
    val resetAtEpochMs: Long,
)
