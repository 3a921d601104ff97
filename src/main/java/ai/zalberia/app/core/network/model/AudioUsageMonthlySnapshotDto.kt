/*
 * Immutable monthly record with month key, timezone, limit, used and remaining durations in
 * seconds, plus an epoch-millisecond reset time.
 */
package ai.zalberia.app.core.network.model

data class AudioUsageMonthlySnapshotDto(
    val monthKey: String,
    val timezone: String,
    val limitDurationSeconds: Int,
    val usedDurationSeconds: Int,
    val remainingDurationSeconds: Int,
    val resetAtEpochMs: Long
)
