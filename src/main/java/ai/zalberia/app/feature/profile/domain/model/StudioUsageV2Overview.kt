/*
 * Combines a service's frozen flag with its five-hour and weekly usage window cards.
 */
package ai.zalberia.app.feature.profile.domain.model

data class StudioUsageV2Overview(
    val serviceType: String,
    val isFrozen: Boolean,
    val fiveHour: StudioUsageV2WindowCard,
    val weekly: StudioUsageV2WindowCard,
)
