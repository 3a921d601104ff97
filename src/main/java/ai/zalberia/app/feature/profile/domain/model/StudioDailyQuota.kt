/*
 * Holds one day's free quota limit with used, reserved and remaining counts, and when it resets.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioDailyQuota(
    val dateKey: String,
    val timezone: String,
    val freeLimit: Int,
    val usedCount: Int,
    val reservedCount: Int,
    val remainingCount: Int,
    val resetAtEpochMs: Long
)
