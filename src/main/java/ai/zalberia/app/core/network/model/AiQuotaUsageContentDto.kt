/*
 * Pairs a required id with a title that may be null.
 */
package ai.zalberia.app.core.network.model

data class AiQuotaUsageContentDto(
    val id: String,
    val title: String?
)
