/*
 * Asks the device over HTTP to clear files the repository flags for deletion, and records each
 * record's cleanup state. Each record moves from started to succeeded or deferred, and the pass
 * reports whether it finished.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.data.DeviceFileSyncRepository
import ai.zalberia.app.device.http.DeviceHttpClient
import ai.zalberia.app.device.http.DeviceHttpException
import ai.zalberia.app.device.http.DeviceHttpFileEntry
import ai.zalberia.app.device.http.ResolvedDeviceHttpEndpoint

class DeviceFileSyncCoordinator(
    private val repository: DeviceFileSyncRepository,
    private val httpClient: DeviceHttpClient,
) {

    private suspend fun cleanupDeleteRequestedFilesViaHttp(
        device: DeviceInfo,
        remoteFiles: List<DeviceHttpFileEntry>,
        resolved: ResolvedDeviceHttpEndpoint,
    ): FileSessionPassResult {
        // Candidates are looked up against the names the device lists now; the linked set drops
        // duplicate names.
        val remoteNames = remoteFiles.mapTo(linkedSetOf()) { it.name }
        val candidates = repository.listDeletionCandidates(device.id, remoteNames)
        // Each record is marked started before its HTTP call.
        candidates.forEach { record ->
            repository.markRemoteSourceCleanupStarted(
                recordId = record.id,
            )
            val result = runCatching {
                httpClient.markDownloadCompleted(resolved, record.remoteFileName)
                repository.markRemoteSourceCleanupSucceeded(
                    recordId = record.id,
                )
            }
            // A failure from the HTTP call or from the success update lands here.
            result.onFailure { error ->
                // A file the device no longer has counts as cleaned up.
                if (error is DeviceHttpException.FileNotFound) {
                    repository.markRemoteSourceCleanupSucceeded(
                        recordId = record.id,
                    )
                } else {
                    repository.markRemoteSourceCleanupDeferred(
                        recordId = record.id,
                        error = error.message,
                    )
                    // This returns from the whole method: with three candidates and the second
                    // failing, the third is not tried.
                    return FileSessionPassResult(
                        hasCandidates = candidates.isNotEmpty(),
                        completed = false,
                    )
                }
            }
        }
        // With no candidates, completed is still true while hasCandidates is false.
        return FileSessionPassResult(
            hasCandidates = candidates.isNotEmpty(),
            completed = true,
        )
    }

}
