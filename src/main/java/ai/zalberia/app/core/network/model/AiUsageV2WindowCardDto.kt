/*
 * Immutable value holding used and remaining percentages, an epoch-millisecond reset time and a
 * status string.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2WindowCardDto(
    val usedPercent: Int,
    val remainingPercent: Int,
    val resetAtEpochMs: Long,
    val status: String
)
