package ai.zalberia.app.device.filesync.ble

import kotlinx.coroutines.CancellableContinuation

// Clears the pending MTU continuation if it is still the one this handler was registered for.
internal class RequestMtuBestEffortCallback(
    private val service: BluetoothFileService,
    private val continuation: CancellableContinuation<Int?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Identity check so that a stale handler cannot clear a newer continuation registered
        // after this one.
        if (service.pendingMtuContinuation === continuation) {
            service.pendingMtuContinuation = null
        }
    }
}
