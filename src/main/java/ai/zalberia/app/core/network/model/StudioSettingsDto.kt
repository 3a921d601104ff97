/*
 * Holds the single studio flag that toggles automatic processing.
 */
package ai.zalberia.app.core.network.model

data class StudioSettingsDto(
    val autoProcessingEnabled: Boolean,
)
