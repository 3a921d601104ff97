/*
 * Turns pipe-delimited status text from a Bluetooth file peer into typed BluetoothStatusMessage
 * values, and reconnects the device before a v2 download retry. Parsing trims the message and
 * picks a variant by its prefix. Malformed DONE and LIST_META lines fall back to Plain, and
 * unknown prefixes also become Plain. The reconnect disconnects, waits for the link to drop,
 * pauses, connects and then waits for readiness. The two constructor values are read only by that
 * reconnect path.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import kotlinx.coroutines.delay

class BluetoothFileService(
    private val downloadReconnectReadyTimeoutMillis: Long,
    private val v2PostDisconnectSettleMillis: Long,
) {

    // Single-value meta messages yield null when their value is missing or not a number.
    internal fun parseStatusMessage(message: String): BluetoothStatusMessage? {
        // Trimming first lets a trailing newline or padding still match a prefix, and Plain
        // carries the trimmed text.
        val normalized = message.trim()
        return when {
            normalized.startsWith("META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::Meta)
            // For example, "DONE|7|1a2b" gives Done(7, 6699). A missing or bad CRC still gives
            // Done with a null CRC, but a non-numeric version gives Plain rather than null.
            normalized.startsWith("DONE|") || normalized.startsWith("RECV_DONE|") -> {
                val parts = normalized.split("|")
                val version = parts.getOrNull(1)?.toIntOrNull()
                if (version != null) {
                    BluetoothStatusMessage.Done(version, parseCrc32(parts.getOrNull(2)))
                } else {
                    BluetoothStatusMessage.Plain(normalized)
                }
            }
            normalized.startsWith("LIST_META|") -> {
                val parts = normalized.split("|")
                // At least five fields are required, and any beyond the fifth are ignored.
                // "LIST_META|2|10|3|0" gives version 2, count 10, mask 3 and false, and any
                // nonzero flags value reads as true.
                if (parts.size >= 5) {
                    val version = parts[1].toIntOrNull()
                    val count = parts[2].toIntOrNull()
                    val mask = parts[3].toIntOrNull()
                    val flags = parts[4].toIntOrNull()
                    if (version != null && count != null && mask != null && flags != null) {
                        BluetoothStatusMessage.ListMeta(
                            BluetoothFileListMeta(
                                version,
                                count,
                                mask,
                                flags != 0,
                            ),
                        )
                    } else {
                        BluetoothStatusMessage.Plain(normalized)
                    }
                } else {
                    BluetoothStatusMessage.Plain(normalized)
                }
            }
            normalized.startsWith("STATE_META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::StateMeta)
            normalized.startsWith("SETTINGS_META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::SettingsMeta)
            normalized.startsWith("RESUME|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::Resume)
            else -> BluetoothStatusMessage.Plain(normalized)
        }
    }

    // Tried as hex first (optional 0x prefix); decimal only if that fails.
    private fun parseCrc32(raw: String?): Long? {
        val value = raw?.trim()?.ifEmpty { null } ?: return null
        // The 0x prefix is stripped only for the hex attempt, because the decimal fallback parses
        // the untouched value.
        val normalized = value.removePrefix("0x").removePrefix("0X")
        // Because hex is tried first, a CRC written as "10" reads as 16, not 10.
        return normalized.toLongOrNull(16) ?: value.toLongOrNull()
    }

    /**
     * This rejects blank names and any containing a forward slash, a backslash or "..", so even
     * "a..b" is refused.
     */
    private fun isSafeRemoteFileName(fileName: String): Boolean =
        fileName.isNotBlank() &&
            !fileName.contains("/") &&
            !fileName.contains("\\") &&
            !fileName.contains("..")

    private suspend fun reconnectForV2DownloadRetry(
        device: BluetoothFileVisibleDevice,
        traceContext: BluetoothDeviceTraceContext,
    ) {
        logCommand(
            "download v2 retry reconnect name=${device.name} address=${device.address}",
            traceContext,
        )
        // Order matters here: the old link is awaited down and the settle delay elapses before
        // connect is issued.
        disconnect("v2_retry_prepare", traceContext, false, false)
        waitForGattDisconnect(device.address, traceContext)
        // delay is cancellable, so cancelling the coroutine here stops the sequence before
        // reconnecting.
        delay(v2PostDisconnectSettleMillis)
        connect(device, traceContext)
        // If readiness is not reached within the timeout, ConnectionFailed is thrown and the ready
        // log is never written.
        val ready = waitUntilRemoteFileAccessReady(downloadReconnectReadyTimeoutMillis, traceContext)
        if (!ready) {
            throw BluetoothFileServiceException.ConnectionFailed("Bluetooth retry connection not ready")
        }
        logCommand("download v2 retry reconnect ready name=${device.name}", traceContext)
    }

}
