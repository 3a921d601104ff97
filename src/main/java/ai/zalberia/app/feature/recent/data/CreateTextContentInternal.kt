/*
 * Saves trimmed text as a local pending content row with a fresh UUID, then attempts an immediate
 * sync and notifies a usage refresh; the id is returned.
 */
package ai.zalberia.app.feature.recent.data

import ai.zalberia.app.core.database.entity.ContentEntity

import java.util.UUID

internal suspend fun RecentRepositoryImpl.createTextContentInternal(
    text: String,
    userId: String
): String {
    // Whitespace-only text trims to empty and fails the require.
    val cleaned = text.trim()
    require(cleaned.isNotEmpty()) { "Text cannot be empty" }
    val now = System.currentTimeMillis()
    val contentId = UUID.randomUUID().toString()
    // The same now value fills both trailing timestamp fields.
    database.contentDao().upsert(
        ContentEntity(
            contentId, userId, null, null, null, cleaned, null, null, null,
            "MOBILE_APP", "TEXT", "LOCAL", "ENRICHMENT", "PENDING", null, 0.0, null, null, "[]",
            null, null, null, null, null, null, null, null, null, null, null, null,
            false, now, now
        )
    )
    attemptImmediateSync(userId, contentId)
    aiUsageRefreshCoordinator.notifyRefresh(reason = "content_saved")
    return contentId
}
