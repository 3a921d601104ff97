/*
 * Holds one AI quota usage entry as an immutable value with structural equality.
 */
package ai.zalberia.app.feature.profile.domain.model

/**
 * Credits, error text, content and folder are nullable, so callers must handle them being absent.
 */
data class AiQuotaUsageLog(
    val id: String,
    val operation: String,
    val tokensUsed: Int,
    val creditsUsed: Int?,
    val model: String,
    val success: Boolean,
    val errorMessage: String?,
    val createdAtEpochMs: Long,
    val content: AiQuotaUsageContent?,
    val folder: AiQuotaUsageFolder?,
)
