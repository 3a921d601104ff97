/*
 * Holds quota durations in whole seconds and a reset time in epoch milliseconds; nothing here
 * checks that remaining equals limit minus used.
 */
package ai.zalberia.app.core.network.model

data class DeviceFileProcessingQuotaSnapshot(
    val monthKey: String,
    val timezone: String,
    val limitDurationSeconds: Int,
    val usedDurationSeconds: Int,
    val remainingDurationSeconds: Int,
    val resetAtEpochMs: Long
)
