/*
 * Immutable value pairing a date string with an integer count of units.
 */
package ai.zalberia.app.core.network.model

data class AiUsageV2MetricsPointDto(
    val date: String,
    val units: Int
)
