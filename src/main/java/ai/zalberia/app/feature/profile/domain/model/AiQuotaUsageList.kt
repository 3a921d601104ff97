/*
 * Bundles usage log entries with their AiQuotaUsagePagination and a nullable tokens-per-credit
 * ratio.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiQuotaUsageList(
    val logs: List<AiQuotaUsageLog>,
    val tokensPerCredit: Int?,
    val pagination: AiQuotaUsagePagination,
)
