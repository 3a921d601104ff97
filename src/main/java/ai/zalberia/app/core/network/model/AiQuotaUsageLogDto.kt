/*
 * Immutable record of one AI quota usage entry; credits, error message, content and folder may be
 * null.
 */
package ai.zalberia.app.core.network.model

data class AiQuotaUsageLogDto(
    val id: String,
    val operation: String,
    val tokensUsed: Int,
    val creditsUsed: Int?,
    val model: String,
    val success: Boolean,
    val errorMessage: String?,
    val createdAtEpochMs: Long,
    val content: AiQuotaUsageContentDto?,
    val folder: AiQuotaUsageFolderDto?,
)
