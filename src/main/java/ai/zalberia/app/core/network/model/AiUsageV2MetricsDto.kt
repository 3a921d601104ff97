/*
 * Usage metrics for one range and timezone: period bounds, total units and a list of points.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2MetricsDto(
    val range: String,
    val timezone: String,
    val periodStartAtEpochMs: Long,
    val periodEndAtEpochMs: Long,
    val totalUnits: Int,
    val points: List<AiUsageV2MetricsPointDto>,
)
