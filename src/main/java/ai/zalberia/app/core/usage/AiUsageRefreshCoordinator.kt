/*
 * Broadcasts refresh reasons to collectors without suspending the caller.
 */
package ai.zalberia.app.core.usage

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AiUsageRefreshCoordinator {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun notifyRefresh(reason: String) {
        // With no replay, reasons emitted while nobody collects are lost, and tryEmit drops the
        // reason once eight are buffered.
        _events.tryEmit(reason)
    }
}
