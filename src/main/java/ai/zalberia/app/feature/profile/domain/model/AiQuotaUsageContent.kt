/*
 * Pairs a usage content id with a title that can be null.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiQuotaUsageContent(
    val id: String,
    val title: String?,
)
