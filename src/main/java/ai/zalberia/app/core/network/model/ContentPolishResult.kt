/*
 * Immutable result pairing a content id with its original text and polished text.
 */
package ai.zalberia.app.core.network.model

data class ContentPolishResult(
    val contentId: String,
    val originalText: String,
    val polishedText: String
)
