/*
 * Builds the composable content for one row of a lazy list of recent sections. Each row reads its
 * section, the busy content id from the UI state and the currently opened card id, then passes
 * these to Section together with two remembered callbacks. Both callbacks write into the
 * MutableState holders passed in, so opening a card or asking to delete one is shared across all
 * rows.
 */
package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.feature.recent.vm.RecentSectionUi
import ai.zalberia.app.feature.recent.vm.RecentUiState
import ai.zalberia.app.feature.recent.vm.RecentViewModel
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal fun recentSectionItem(
    items: List<RecentSectionUi>,
    onOpenDetail: (String) -> Unit,
    viewModel: RecentViewModel,
    uiState: State<RecentUiState>,
    openedCardId: MutableState<String?>,
    pendingDeleteContent: MutableState<PendingDeleteContent?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val ui = items[index]
    val busyContentId = uiState.value.busyContentId
    val openedCardIdValue = openedCardId.value
    val onOpenedCardChange = remember { RecentOpenedCardSetter(openedCardId) }
    val onAction = remember(viewModel) {
        // Rebuilt only when viewModel changes, so a recomposition keeps the same handler instance.
        RecentCardActionHandler(
            viewModel = viewModel,
            openedCardId = openedCardId,
            pendingDeleteContent = pendingDeleteContent,
        )
    }
    Section(
        ui,
        busyContentId,
        openedCardIdValue,
        onOpenDetail,
        onOpenedCardChange,
        onAction,
    )
}
