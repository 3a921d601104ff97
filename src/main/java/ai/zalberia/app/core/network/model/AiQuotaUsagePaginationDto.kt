/*
 * Three integers describing a page window: limit, offset and total count.
 */
package ai.zalberia.app.core.network.model

data class AiQuotaUsagePaginationDto(
    val limit: Int,
    val offset: Int,
    val total: Int,
)
