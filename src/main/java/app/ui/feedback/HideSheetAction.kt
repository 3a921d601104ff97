package app.ui.feedback

import androidx.compose.material3.SheetState

/** Hides the bottom sheet when its action is invoked. */
class HideSheetAction(private val sheetState: SheetState) {
    suspend fun run() = sheetState.hide()
}
