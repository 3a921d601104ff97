/*
 * One usage window: used and remaining percentages, a reset time in epoch milliseconds, and a
 * status string.
 */
package ai.zalberia.app.core.network.model

data class StudioUsageV2WindowCardDto(
    val usedPercent: Int,
    val remainingPercent: Int,
    val resetAtEpochMs: Long,
    val status: String,
)
