/*
 * Groups a range and timezone with epoch-millisecond period bounds, total units and the points
 * list.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2Metrics(
    val range: String,
    val timezone: String,
    val periodStartAtEpochMs: Long,
    val periodEndAtEpochMs: Long,
    val totalUnits: Int,
    val points: List<AiUsageV2MetricsPoint>,
)
