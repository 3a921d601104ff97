/*
 * Runs one file sync cycle for the active user. It clears transient audio tasks and refreshes
 * linked content statuses, then serves owned devices reachable over HTTP. Next it scans Bluetooth
 * for the remaining owned devices and processes each match. Any owned device reached by neither
 * path is marked as waiting. The mutex keeps cycles from overlapping, and the user and device
 * state flows are read when a cycle starts.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.filesync.data.DeviceAudioProcessingTaskRepository
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val taskRepository: DeviceAudioProcessingTaskRepository,
) {
    private val cycleMutex = Mutex()

    private val activeUserId = MutableStateFlow<String?>(null)
    private val ownedDevices = MutableStateFlow<List<DeviceInfo>>(emptyList())

    // Runs one sync cycle for the active user; skipped while another cycle holds the mutex.
    private suspend fun runCycleIfNeeded(reason: String?) {
        // Returning here, before the lock is taken, keeps the finally block from unlocking a mutex
        // this call never held.
        val userId = activeUserId.value ?: return
        if (!cycleMutex.tryLock()) return

        try {
            taskRepository.cleanupTransientTasks()
            repository.refreshLinkedContentStatuses(userId = userId)
            // Only the reason "periodic" leaves the refresh optional; every other reason,
            // including null, forces it.
            refreshOwnedDevicesIfNeeded(force = reason != "periodic")

            // This is read after the refresh, so the cycle uses the newest list, held fixed for
            // the rest of the cycle.
            val ownedDevices = this.ownedDevices.value
            if (ownedDevices.isEmpty()) return

            val httpReachableDeviceIds = processHttpReachableDevices(
                userId = userId,
                devices = ownedDevices,
                reason = reason,
            )

            val discoveryResult = discoverOwnedBluetoothDevices(
                userId = userId,
                devices = ownedDevices,
            )
            // An incomplete scan returns without marking any device as waiting.
            if (!discoveryResult.scanCompleted) return

            val matches = discoveryResult.matches
            if (matches.isEmpty()) {
                val now = System.currentTimeMillis()
                ownedDevices
                    .filterNot { it.id in httpReachableDeviceIds }
                    .forEach { device ->
                        repository.markWaitingForDevice(deviceId = device.id, now = now)
                    }
                return
            }

            // Match ids are collected so the final pass can skip devices already handled here,
            // whether they succeeded or failed.
            val matchedDeviceIds = linkedSetOf<String>()
            matches
                .filterNot { it.ownedDevice.id in httpReachableDeviceIds }
                .forEach { match ->
                    matchedDeviceIds += match.ownedDevice.id
                    try {
                        processMatch(
                            userId = userId,
                            match = match,
                        )
                    } catch (throwable: Throwable) {
                        // Cancellation is rethrown so the coroutine can stop. Any other failure
                        // affects only this device, which is marked waiting before the loop moves
                        // on.
                        if (throwable is CancellationException) throw throwable
                        BluetoothDeviceLogger.session(
                            "process match failed device=${match.ownedDevice.id} error=${
                                throwable.message ?: throwable::class.java.simpleName
                            }",
                        )
                        repository.markWaitingForDevice(
                            deviceId = match.ownedDevice.id,
                            now = System.currentTimeMillis(),
                        )
                    }
                }

            // Example: owned devices A, B and C, where A is reachable over HTTP and B is matched.
            // Only C is marked as waiting.
            val now = System.currentTimeMillis()
            ownedDevices
                .filterNot { it.id in matchedDeviceIds }
                .filterNot { it.id in httpReachableDeviceIds }
                .forEach { device ->
                    repository.markWaitingForDevice(deviceId = device.id, now = now)
                }
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            BluetoothDeviceLogger.session(
                "sync cycle failed reason=$reason error=${
                    throwable.message ?: throwable::class.java.simpleName
                }",
            )
        } finally {
            cycleMutex.unlock()
        }
    }

}
