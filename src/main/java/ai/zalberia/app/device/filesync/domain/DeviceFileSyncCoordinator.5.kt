/*
 * Reconciles the device's HTTP file listing with the sync repository. It pages through the listing
 * until the device reports no more files, then marks matching records whose files are locked as
 * waiting on the device. Only active records that match by remote name and have not reached their
 * local checkpoint are changed.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val httpClient: DeviceHttpClient,
    private val httpFileListLimit: Int,
) {

    // Fetches every page of the device's HTTP file listing.
    private suspend fun fetchAllHttpFiles(
        resolved: ResolvedDeviceHttpEndpoint
    ): List<DeviceHttpFileEntry> {
        val files = mutableListOf<DeviceHttpFileEntry>()
        var offset = 0
        while (true) {
            val page = httpClient.fetchFiles(resolved, offset, httpFileListLimit)
            files += page.files
            // An empty page also stops the loop, so a listing that claims more files but returns
            // none cannot spin forever.
            if (!page.hasMore || page.files.isEmpty()) {
                break
            }
            // The offset advances by the files actually returned, so a 30-file page under a 50
            // limit resumes at 30.
            offset += page.files.size
        }
        return files
    }

    // Marks active records whose remote file the device holds locked as waiting on the device.
    private suspend fun markLockedHttpFiles(
        deviceId: String,
        files: List<DeviceHttpFileEntry>
    ) {
        if (files.none { it.locked }) return
        // If two records share a remote name, associateBy keeps the last one.
        val recordsByName = repository.listDeviceRecords(deviceId)
            .associateBy { it.remoteFileName }
        files.filter { it.locked }.forEach { lockedFile ->
            val record = recordsByName[lockedFile.name] ?: return@forEach
            if (record.disposition != DeviceFileSyncDisposition.ACTIVE) return@forEach
            if (record.hasReachedLocalCheckpoint) return@forEach
            repository.markTransferFailure(
                record.id,
                DeviceFileSyncFailureKind.REMOTE_FILE_LOCKED,
                null,
                waitingStatus = DeviceFileSyncStatus.WAITING_DEVICE
            )
        }
    }

}
