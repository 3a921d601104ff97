/*
 * Fixes the saving and dirty flags when built, then passes them with the dismiss callback and
 * dialog state to requestDismiss.
 */
package ai.zalberia.app.feature.recent.ui

import androidx.compose.runtime.MutableState

internal class RequestDismissAction(
    private val isSaving: Boolean,
    private val isDirty: Boolean,
    private val onDismiss: () -> Unit,
    private val showDiscardDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestDismiss(isSaving, isDirty, onDismiss, showDiscardDialog)
    }
}
