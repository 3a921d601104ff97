/*
 * A titled group of recent cards, kept in list order.
 */
package ai.zalberia.app.feature.recent.vm

data class RecentSectionUi(
    val title: String,
    val items: List<RecentCardUi>,
)
