/*
 * Closes any open folder menu by clearing the shared menu target id.
 */
package ai.zalberia.app.feature.organize.ui

import androidx.compose.runtime.MutableState

internal class ClearMenuTargetAction(
    private val menuTargetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuTargetId.value = null
    }
}
