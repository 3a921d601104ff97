/*
 * Holds one dated usage amount: a date string paired with a unit count.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiUsageV2MetricsPoint(
    val date: String,
    val units: Int
)
