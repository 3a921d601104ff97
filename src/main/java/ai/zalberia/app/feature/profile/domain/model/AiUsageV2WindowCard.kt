/*
 * Carries one usage window's used and remaining percentages, its reset time and a status string.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2WindowCard(
    val usedPercent: Int,
    val remainingPercent: Int,
    val resetAtEpochMs: Long,
    val status: String
)
