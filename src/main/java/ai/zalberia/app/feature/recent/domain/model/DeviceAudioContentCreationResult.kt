/*
 * Carries a content id with an optional enhancement job id and a raw processing stage string.
 */
package ai.zalberia.app.feature.recent.domain.model

data class DeviceAudioContentCreationResult(
    val contentId: String,
    val enhancementJobId: String?,
    val processingStage: String?,
)
