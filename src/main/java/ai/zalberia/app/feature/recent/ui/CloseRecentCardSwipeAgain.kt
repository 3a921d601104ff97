/*
 * Runs the same closing animation as closeRecentCardSwipe, suspending until the swipe state
 * settles at Closed.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun closeRecentCardSwipeAgain(
    swipeState: AnchoredDraggableState<RecentCardSwipeValue>,
) {
    swipeState.animateTo(RecentCardSwipeValue.Closed)
}
