/*
 * Carries page bounds as limit, offset and total, all plain non-null Ints.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiQuotaUsagePagination(
    val limit: Int,
    val offset: Int,
    val total: Int,
)
