package ai.zalberia.app.core.network.model

/**
 * AI 配额详细统计 DTO
 */
data class AiQuotaStatsDto(
    val totalTokens: Int,
    val usedTokens: Int,
    val remainingTokens: Int,
    val maxCapacity: Int,
    val refillAmount: Int,
    val refillIntervalSec: Int,
    val dailyCap: Int,
    val dailyGranted: Int,
    val lastRefillAtEpochMs: Long?,
    val dailyResetAtEpochMs: Long?,
    val resetAtEpochMs: Long?,
    val tokensPerCredit: Int?,
    val totalCredits: Int?,
    val usedCredits: Int?,
    val remainingCredits: Int?,
    val maxCredits: Int?,
    val refillCredits: Int?,
    val dailyCapCredits: Int?
)
