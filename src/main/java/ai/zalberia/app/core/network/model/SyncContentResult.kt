/*
 * Wraps the content identifier that the server returns for synced content.
 */
package ai.zalberia.app.core.network.model

data class SyncContentResult(val serverContentId: String)
