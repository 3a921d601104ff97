/*
 * Records one month's audio limit, used and remaining durations in seconds, with its timezone and
 * reset time.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AudioUsageMonthlySnapshot(
    val monthKey: String,
    val timezone: String,
    val limitDurationSeconds: Int,
    val usedDurationSeconds: Int,
    val remainingDurationSeconds: Int,
    val resetAtEpochMs: Long
)
