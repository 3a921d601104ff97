/*
 * A callback that writes the given card id, or null for none, into the shared opened-card state.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.runtime.MutableState

internal class RecentOpenedCardSetter(
    private val openedCardId: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(cardId: String?) {
        openedCardId.value = cardId
    }
}
