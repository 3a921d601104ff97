/*
 * Wraps the single studio auto-processing flag in an immutable data class.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioSettings(
    val autoProcessingEnabled: Boolean,
)
