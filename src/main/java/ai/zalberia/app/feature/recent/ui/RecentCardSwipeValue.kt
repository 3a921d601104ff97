/*
 * The two positions a recent card's swipe can rest in.
 */
package ai.zalberia.app.feature.recent.ui

internal enum class RecentCardSwipeValue {
    Closed,
    Open,
}
