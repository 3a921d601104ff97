/*
 * Serializes Bluetooth work per device id, so at most one trace holds a device at a time while the
 * others wait in first-in, first-out order. acquire enqueues the caller and re-checks every poll
 * interval until the device has no active session and the caller's entry is at the head of the
 * queue, then records it as active. release clears the active entry only for the trace that holds
 * it. Both maps are read and written only inside stateMutex. Nothing else frees a device, so each
 * acquire must be paired with a release using the same trace id.
 */
package ai.zalberia.app.device.bluetooth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object BluetoothDeviceSessionCoordinator {
    /**
     * Guards both maps; helpers whose names end in Locked assume the caller already holds this
     * lock.
     */
    private val stateMutex = Mutex()
    /**
     * Maps each device id to its single current holder.
     */
    private val activeSessionsByDeviceId = linkedMapOf<String, ActiveSession>()
    private val waitingSessionsByDeviceId = linkedMapOf<String, ArrayDeque<WaitingSession>>()
    /**
     * Waiters poll instead of being notified, so a freed device is picked up by the next waiter on
     * its next check, up to about 120 ms later.
     */
    private const val pollIntervalMillis = 120L

    suspend fun acquire(
        deviceId: String,
        trace: BluetoothDeviceTraceContext
    ) {
        var loggedQueue = false
        var enqueued = false
        try {
            // Poll until the device is free and this trace is first in the queue.
            while (true) {
                val blocker = stateMutex.withLock {
                    val active = activeSessionsByDeviceId[deviceId]
                    // If this trace already holds the device, it is re-recorded as active and any
                    // queue entry of its own is dropped, so the same trace can acquire again
                    // without waiting.
                    if (active?.traceId == trace.traceId) {
                        removeWaitingSessionLocked(deviceId, trace.traceId)
                        activeSessionsByDeviceId[deviceId] = ActiveSession(
                            owner = trace.owner,
                            operation = trace.operation,
                            traceId = trace.traceId,
                            startedAtMillis = trace.startedAtMillis
                        )
                        return@withLock null
                    }

                    val waiters = waitingSessionsByDeviceId.getOrPut(deviceId) { ArrayDeque() }
                    // The flag and the traceId check keep one queue entry per trace id, even
                    // though this block runs on every poll.
                    if (!enqueued && waiters.none { it.traceId == trace.traceId }) {
                        waiters.addLast(
                            WaitingSession(
                                owner = trace.owner,
                                operation = trace.operation,
                                traceId = trace.traceId,
                                enqueuedAtMillis = trace.startedAtMillis
                            )
                        )
                        enqueued = true
                    }

                    val nextWaiter = waiters.firstOrNull()
                    // Both conditions must hold: with queue [A, B] and no active session, B keeps
                    // waiting until A has acquired and been removed from the head.
                    if (active == null && nextWaiter?.traceId == trace.traceId) {
                        waiters.removeFirst()
                        if (waiters.isEmpty()) {
                            waitingSessionsByDeviceId.remove(deviceId)
                        }
                        activeSessionsByDeviceId[deviceId] = ActiveSession(
                            owner = trace.owner,
                            operation = trace.operation,
                            traceId = trace.traceId,
                            startedAtMillis = trace.startedAtMillis
                        )
                        return@withLock null
                    }

                    // The reported blocker prefers the active holder, falling back to the head
                    // waiter, and is used only for the log line.
                    active?.let {
                        BlockingSession(
                            owner = it.owner,
                            operation = it.operation
                        )
                    } ?: nextWaiter?.let {
                        BlockingSession(
                            owner = it.owner,
                            operation = it.operation
                        )
                    }
                }

                if (blocker == null) {
                    BluetoothDeviceLogger.session("session acquired", trace)
                    return
                }

                // The queued message is logged once per acquire call, not on every poll.
                if (!loggedQueue) {
                    BluetoothDeviceLogger.session(
                        "session queued occupiedBy=${blocker.owner} activeOperation=${blocker.operation}",
                        trace
                    )
                    loggedQueue = true
                }
                delay(pollIntervalMillis)
            }
        } catch (cancellationException: CancellationException) {
            // NonCancellable lets the lock and cleanup run after cancellation; a leftover entry at
            // the head would block every later waiter for that device.
            withContext(NonCancellable) {
                stateMutex.withLock {
                    removeWaitingSessionLocked(deviceId, trace.traceId)
                }
            }
            throw cancellationException
        }
    }

    suspend fun release(
        deviceId: String,
        trace: BluetoothDeviceTraceContext
    ) {
        val released = stateMutex.withLock {
            // A release from a trace that does not hold the device changes nothing and logs
            // nothing.
            val active = activeSessionsByDeviceId[deviceId] ?: return@withLock false
            if (active.traceId != trace.traceId) {
                return@withLock false
            }
            activeSessionsByDeviceId.remove(deviceId)
            true
        }
        if (released) {
            BluetoothDeviceLogger.session("session released", trace)
        }
    }

    /**
     * Removes only the first entry with this trace id, and drops the device's queue once it is
     * empty.
     */
    private fun removeWaitingSessionLocked(
        deviceId: String,
        traceId: String
    ) {
        val waiters = waitingSessionsByDeviceId[deviceId] ?: return
        val iterator = waiters.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().traceId == traceId) {
                iterator.remove()
                break
            }
        }
        if (waiters.isEmpty()) {
            waitingSessionsByDeviceId.remove(deviceId)
        }
    }

    private data class ActiveSession(
        val owner: String,
        val operation: String,
        val traceId: String,
        val startedAtMillis: Long
    )

    /**
     * enqueuedAtMillis is taken from the trace's start time, not from the moment the entry was
     * queued.
     */
    private data class WaitingSession(
        val owner: String,
        val operation: String,
        val traceId: String,
        val enqueuedAtMillis: Long
    )

    /**
     * Carries only the owner and operation shown in the queued log message.
     */
    private data class BlockingSession(
        val owner: String,
        val operation: String
    )
}
