package ai.zalberia.app.feature.recent.ui

/**
 * The two resting positions of a swiped recent card.
 */
private enum class RecentCardSwipeValue {
    Closed,
    Open,
}
