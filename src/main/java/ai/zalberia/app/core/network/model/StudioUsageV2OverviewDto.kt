/*
 * Pairs a frozen flag with two usage window cards for one service type.
 */
package ai.zalberia.app.core.network.model

data class StudioUsageV2OverviewDto(
    val serviceType: String,
    val isFrozen: Boolean,
    val fiveHour: StudioUsageV2WindowCardDto,
    val weekly: StudioUsageV2WindowCardDto,
)
