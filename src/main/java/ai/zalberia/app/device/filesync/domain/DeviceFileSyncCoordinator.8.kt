/*
 * Decides whether a device's HTTP transfer session can close, closes it, maps transfer errors to
 * sync states, and keeps per-device HTTP timing. The close check combines repository records with
 * the device's remote file listing. The session stays open while a user-visible, ACTIVE record
 * with no content still matches a transferable audio file in a retryable status, or while the
 * repository reports deletion candidates. Ending a transfer never throws to the caller; failures
 * are only logged. Attempt throttling compares the last attempt time against the constructor
 * interval, and markHttpSeen publishes last-seen times through a state flow.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpException
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 8 of 15 of DeviceFileSyncCoordinator. This part covers ending and
// deciding on HTTP transfer sessions and resolving HTTP transfer failures.
// Members used here but declared in other parts:
//   private class TransferFailureResolution
internal class DeviceFileSyncCoordinator(
    private val httpClient: DeviceHttpClient,
    private val repository: DeviceFileSyncRepository,
    private val minimumHttpAttemptIntervalMillis: Long,
) {
    /**
     * Each write replaces the whole map, so collectors always receive a fresh snapshot rather than
     * a mutated one.
     */
    private val httpSeenAtByDeviceId: MutableStateFlow<Map<String, Long>> = MutableStateFlow(emptyMap())
    /**
     * Read by shouldAttemptHttp; a device with no entry may be attempted at once.
     */
    private val lastHttpAttemptAtByDeviceId: MutableMap<String, Long> = mutableMapOf()

    private suspend fun shouldEndHttpTransferAfterProcessingDevice(
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
    ): Boolean {
        // Names of every remote entry, audio or not, feed the deletion query.
        val remoteNames = remoteFiles.map { it.name }.toSet()
        val hasRemainingTransfers = remainingHttpTransferCandidates(device.id, remoteFiles).isNotEmpty()
        val hasRemainingDeletes = repository.listDeletionCandidates(device.id, remoteNames).isNotEmpty()
        // Either kind of outstanding work keeps the session open; the result is true only when
        // both lists are empty.
        return if (hasRemainingTransfers || hasRemainingDeletes) {
            BluetoothDeviceLogger.command(
                "keeping HTTP transfer session open " +
                    "device=${device.id} transfers=$hasRemainingTransfers cleanup=$hasRemainingDeletes",
            )
            false
        } else {
            true
        }
    }

    private suspend fun remainingHttpTransferCandidates(
        deviceId: String,
        remoteFiles: List<DeviceHttpFileEntry>,
    ): List<DeviceFileSyncRecord> {
        // Only transferable audio names count, so a record matching a non-audio remote file never
        // holds the session open.
        val remoteAudioNames = remoteFiles
            .filter { file -> file.isTransferableAudio }
            .map { file -> file.name }
            .toSet()
        // A record qualifies only when it passes every filter below. For example, a FAILED record
        // whose file is no longer in the device listing is excluded.
        return repository.listDeviceRecords(deviceId)
            .asSequence()
            .filter { record -> record.isVisibleToUser }
            .filter { record -> record.disposition == DeviceFileSyncDisposition.ACTIVE }
            .filter { record -> record.contentId == null }
            .filter { record -> record.remoteFileName in remoteAudioNames }
            .filter { record ->
                record.status in setOf(
                    DeviceFileSyncStatus.PENDING_DISCOVERY,
                    DeviceFileSyncStatus.QUEUED,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    DeviceFileSyncStatus.FAILED,
                )
            }
            .toList()
    }

    private suspend fun endHttpTransferIfNeeded(
        resolved: ResolvedDeviceHttpEndpoint,
        deviceId: String,
    ) {
        // Any exception from endTransfer is captured here, so a failed close is reported only as a
        // deferred log line.
        runCatching { httpClient.endTransfer(resolved) }
            .onSuccess {
                BluetoothDeviceLogger.command(
                    "HTTP end transfer completed device=$deviceId endpoint=${resolved.endpoint.baseUrl}",
                )
            }
            .onFailure { error ->
                BluetoothDeviceLogger.command(
                    "HTTP end transfer deferred device=$deviceId " +
                        "endpoint=${resolved.endpoint.baseUrl} error=${error.message}",
                )
            }
    }

    private fun resolveHttpTransferFailure(error: Throwable): TransferFailureResolution {
        // Blank or whitespace-only messages become null; only the unknown-error branch carries the
        // message forward.
        val message = error.message?.trim()?.takeIf(String::isNotEmpty)
        // A locked or missing file and transport errors leave the record WAITING_DEVICE. Any other
        // error marks it FAILED. The last argument is false only for network and server failures.
        return when (error) {
            is DeviceHttpException.FileLocked ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    true,
                )
            is DeviceHttpException.FileNotFound ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.REMOTE_FILE_NOT_FOUND,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    true,
                )
            is DeviceHttpException.NetworkFailure,
            is DeviceHttpException.ServerError,
            ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.TRANSPORT,
                    null,
                    DeviceFileSyncStatus.WAITING_DEVICE,
                    false,
                )
            else ->
                TransferFailureResolution(
                    DeviceFileSyncFailureKind.UNKNOWN,
                    message,
                    DeviceFileSyncStatus.FAILED,
                    true,
                )
        }
    }

    private fun shouldAttemptHttp(deviceId: String): Boolean {
        val lastAttemptAt = lastHttpAttemptAtByDeviceId[deviceId] ?: return true
        // For example, with an interval of 30000 and a last attempt at 100000, a time of 129999
        // gives 29999 and returns false, while 130000 returns true.
        return System.currentTimeMillis() - lastAttemptAt >= minimumHttpAttemptIntervalMillis
    }

    private fun markHttpSeen(deviceId: String) {
        val now = System.currentTimeMillis()
        // Adding the pair yields a new map that overwrites any earlier time for this device, and
        // assigning it to value emits the update.
        httpSeenAtByDeviceId.value = httpSeenAtByDeviceId.value +
            (deviceId to now)
    }
}
