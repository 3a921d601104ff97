/*
 * Bundles one page of usage logs with its pagination; tokensPerCredit may be null.
 */
package ai.zalberia.app.core.network.model

data class AiQuotaUsageListDto(
    val logs: List<AiQuotaUsageLogDto>,
    val tokensPerCredit: Int?,
    val pagination: AiQuotaUsagePaginationDto
)
