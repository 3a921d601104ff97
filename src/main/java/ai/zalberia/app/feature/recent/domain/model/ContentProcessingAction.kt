/*
 * Actions a user can request on content, each paired with its apiValue string.
 */
package ai.zalberia.app.feature.recent.domain.model

enum class ContentProcessingAction(val apiValue: String) {
    CONTINUE_PROCESSING("continue"),
    RETRY("retry"),
    REPROCESS("reprocess"),
    RESTART("restart")
}
