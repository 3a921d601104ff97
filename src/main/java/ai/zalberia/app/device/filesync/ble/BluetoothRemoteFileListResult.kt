/*
 * Carries one remote file-list read: raw payload, parsed files, byte count, optional metadata,
 * attempts and time.
 */
package ai.zalberia.app.device.filesync.ble

data class BluetoothRemoteFileListResult(
    val rawPayload: String,
    val files: List<BluetoothRemoteFile>,
    val payloadBytes: Int,
    val meta: BluetoothFileListMeta?,
    val readAttempts: Int,
    val timestampEpochMillis: Long,
)
