/*
 * Holds an AI quota snapshot: token counts, refill and daily-cap settings, nullable
 * epoch-millisecond timestamps, and nullable credit figures with a tokens-per-credit ratio, so any
 * credit value can be null.
 */
package ai.zalberia.app.feature.profile.domain.model

data class AiQuotaStats(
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
    val dailyCapCredits: Int?,
)
