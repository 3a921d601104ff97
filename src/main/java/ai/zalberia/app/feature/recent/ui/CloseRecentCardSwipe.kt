/*
 * Animates the card's anchored swipe state back to its Closed anchor, suspending the caller until
 * the animation finishes.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun closeRecentCardSwipe(
    swipeState: AnchoredDraggableState<RecentCardSwipeValue>,
) {
    swipeState.animateTo(RecentCardSwipeValue.Closed)
}
