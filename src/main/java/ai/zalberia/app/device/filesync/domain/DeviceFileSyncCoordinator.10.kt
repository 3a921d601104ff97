/*
 * Runs one file-sync pass for a matched Bluetooth device and keeps the local repository in step
 * with the device's audio files. processMatch holds the device session and makes sure the file
 * service is connected to the matched device. It then waits for remote file access, lists the
 * files and grades how far that listing can be trusted. Only a fully trusted listing can mark
 * records as gone, clean up deletions and start transfers. The finally block always disconnects
 * and releases the session, so each acquire is paired with a release.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceSessionCoordinator
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import ai.zalberia.app.device.filesync.ble.BluetoothFileConnectionState
import ai.zalberia.app.device.filesync.ble.BluetoothFileService
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import java.util.Locale
import java.util.UUID

/**
 * remoteReadyTimeoutMillis is the longest wait for remote file access in each pass.
 */
class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val bluetoothFileService: BluetoothFileService,
    private val sessionCoordinator: BluetoothDeviceSessionCoordinator,
    private val remoteReadyTimeoutMillis: Long
) {
    /**
     * Graded by recordRemoteListSnapshot. AUTHORITATIVE allows removals, cleanup and transfers.
     * SUSPECT_PARTIAL and UNKNOWN only merge a non-empty list. WEAK_EMPTY leaves the records
     * unchanged.
     */
    private enum class RemoteFileListTrust {
        AUTHORITATIVE,
        SUSPECT_PARTIAL,
        WEAK_EMPTY,
        UNKNOWN
    }

    private suspend fun processMatch(userId: String, match: OwnedBluetoothMatch) {
        val trace = BluetoothDeviceTraceContext(match.ownedDevice.id, "device_file_sync", "sync_files")
        // The session is taken before any Bluetooth call and released in finally. An exception
        // after this point therefore still frees it.
        sessionCoordinator.acquire(match.ownedDevice.id, trace)
        var didPerformWork = false
        try {
            val activeDevice = bluetoothFileService.connectedDevice.value
            // A null active device also differs from the match's address. So disconnect runs even
            // when nothing is connected.
            if (activeDevice?.address != match.bluetoothDevice.address) {
                BluetoothDeviceLogger.command(
                    "disconnect active device name=${activeDevice?.name} address=${activeDevice?.address} before switching to ${match.bluetoothDevice.name}/${match.bluetoothDevice.address}",
                    trace
                )
                bluetoothFileService.disconnect("file_sync_switch_device", trace)
            }
            // The state is read again after any disconnect, so connect is skipped only when the
            // matched device is still the active one.
            if (bluetoothFileService.connectedDevice.value?.address != match.bluetoothDevice.address) {
                bluetoothFileService.connect(match.bluetoothDevice, trace)
            }

            val ready = bluetoothFileService.waitUntilRemoteFileAccessReady(remoteReadyTimeoutMillis, trace)
            // On timeout the device is marked as waiting at the current time. didPerformWork is
            // still false here, so finally only disconnects and releases.
            if (!ready) {
                BluetoothDeviceLogger.command("remote file access not ready", trace)
                repository.markWaitingForDevice(match.ownedDevice.id, System.currentTimeMillis())
                return
            }
            markNearbySeen(match.ownedDevice.id)

            val result = bluetoothFileService.listFiles(trace)
            // Non-audio entries are dropped. Name sets are built as LinkedHashSet, which merges
            // duplicate names and keeps the listing order.
            val audioFiles = result.files.filter { it.isAudio }
            val trust = recordRemoteListSnapshot(
                match.ownedDevice.id,
                result,
                audioFiles.mapTo(LinkedHashSet()) { it.name }
            )
            val syncRunId = UUID.randomUUID().toString()
            // The listing's own timestamp is used, not the wall clock, so every reconcile and
            // refresh in this pass shares one time.
            val listedAt = result.timestampEpochMillis
            // Missing-remote counts are cleared for every listed audio name, whatever the trust
            // level.
            clearMissingRemoteCounts(match.ownedDevice.id, audioFiles.mapTo(LinkedHashSet()) { it.name })
            BluetoothDeviceLogger.command(
                "remote list snapshot trust=${trust.name.lowercase(Locale.US)} parsedCount=${result.files.size} audioCount=${audioFiles.size} payloadBytes=${result.payloadBytes} readAttempts=${result.readAttempts} metaTotal=${result.meta?.total ?: -1} hasMore=${result.meta?.hasMore ?: false}",
                trace
            )

            // Only a trusted listing may mark records as gone and drive cleanup and transfers.
            when (trust) {
                RemoteFileListTrust.AUTHORITATIVE -> {
                    repository.reconcileRemoteFiles(userId, match.ownedDevice, audioFiles, syncRunId, listedAt, false)
                    val deviceId = match.ownedDevice.id
                    val remoteFileNames = audioFiles.mapTo(LinkedHashSet()) { it.name }
                    val records = repository.listDeviceRecords(match.ownedDevice.id)
                    // Records are read after reconcileRemoteFiles, so rows it just wrote are
                    // included when finding records absent from the listing.
                    reconcileRecordsMissingFromRemoteList(deviceId, remoteFileNames, records, listedAt, trace)
                    repository.refreshLinkedContentStatuses(userId, listedAt)
                    val cleanupResult = cleanupDeleteRequestedFiles(match.ownedDevice, audioFiles, trace)
                    didPerformWork = didPerformWork || cleanupResult.didPerformWork
                    // Transfers run only when cleanup reports that work may go on. Each step's
                    // didPerformWork is ORed into the pass total.
                    if (cleanupResult.shouldContinue) {
                        val transferResult = transferQueuedRemoteFiles(userId, match.ownedDevice, audioFiles, trace)
                        didPerformWork = didPerformWork || transferResult.didPerformWork
                    }
                }
                RemoteFileListTrust.SUSPECT_PARTIAL, RemoteFileListTrust.UNKNOWN -> {
                    if (audioFiles.isNotEmpty()) {
                        repository.reconcileRemoteFiles(userId, match.ownedDevice, audioFiles, syncRunId, listedAt, false)
                    }
                }
                RemoteFileListTrust.WEAK_EMPTY -> Unit
            }
            // This runs for every trust level. For AUTHORITATIVE it runs a second time, after
            // cleanup and transfers.
            repository.refreshLinkedContentStatuses(userId, listedAt)
        } finally {
            // The transfer is only closed on the device when this pass moved or deleted files.
            if (didPerformWork && bluetoothFileService.connectionState.value == BluetoothFileConnectionState.CONNECTED) {
                try {
                    bluetoothFileService.endTransfer(trace)
                    BluetoothDeviceLogger.command("end transfer completed", trace)
                } catch (error: Throwable) {
                    BluetoothDeviceLogger.command(
                        "end transfer failed error=${error.message ?: error.javaClass.simpleName}",
                        trace
                    )
                }
            }
            // The device is disconnected on every exit, including early return and exceptions,
            // before the session is released.
            bluetoothFileService.disconnect("file_sync_match_finished", trace)
            sessionCoordinator.release(match.ownedDevice.id, trace)
        }
    }

}
