/*
 * Pairs a file name with the raw bytes held for it.
 */
package ai.zalberia.app.device.filesync.ble

data class BluetoothFileDownloadRecoverySeed(
    val fileName: String,
    val data: ByteArray,
)
