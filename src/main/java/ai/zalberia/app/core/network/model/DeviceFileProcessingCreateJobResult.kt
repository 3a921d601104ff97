/*
 * Bundles a job result with nested quota and content snapshots; only jobId may be null.
 */
package ai.zalberia.app.core.network.model

data class DeviceFileProcessingCreateJobResult(
    val jobId: String?,
    val deviceFileId: String,
    val reused: Boolean,
    val quota: DeviceFileProcessingQuotaSnapshot,
    val content: DeviceFileProcessingContentSnapshot
)
