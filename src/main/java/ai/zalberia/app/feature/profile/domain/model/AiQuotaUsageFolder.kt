/*
 * Pairs a usage folder id with a title that can be null.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiQuotaUsageFolder(
    val id: String,
    val title: String?,
)
