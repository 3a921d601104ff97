/*
 * Routes Bluetooth notifications into coroutine channels and supplies the byte-level helpers the
 * file transfer relies on. Chunks from the data characteristic become `Data` events on the
 * download stream. Status notifications are decoded into progress, V2-packet or text events, then
 * offered to both the control waiter and the download stream. The volatile channel and disconnect
 * fields are shared between this notification path and suspending waiters. Before a new download
 * starts, the stream should be drained so that stale events are discarded.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class BluetoothFileService {
    /**
     * When null, no control waiter is registered, and status events skip it through the safe call.
     */
    @Volatile
    private var controlStatusChannel: Channel<BluetoothStatusEvent>? = null

    /**
     * Together with the start time, this arms `waitForGattDisconnect`, which returns at once
     * unless the start time is positive and the address matches.
     */
    @Volatile
    private var disconnectAwaitAddress: String? = null

    @Volatile
    private var disconnectAwaitStartedAtMillis: Long = 0L

    @Volatile
    private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null

    /**
     * Together with its timestamp, this records the most recent GATT disconnect, which
     * `waitForGattDisconnect` compares against the wait's start time.
     */
    @Volatile
    private var lastGattDisconnectedAddress: String? = null

    @Volatile
    private var lastGattDisconnectedAtMillis: Long = 0L

    private val dataUuid: UUID
    private val statusUuid: UUID
    private val v2DisconnectWaitTimeoutMillis: Long

    private fun handleCharacteristicChanged(
        value: ByteArray,
        uuid: UUID,
    ) {
        if (uuid == dataUuid) {
            // Empty data notifications are dropped, so the stream never carries a zero-length
            // chunk.
            if (value.isNotEmpty()) {
                downloadStreamChannel?.trySend(DownloadStreamEvent.Data(value))
            }
        } else if (uuid == statusUuid) {
            if (value.isEmpty()) {
                return
            }
            val event = decodeStatusEvent(value) ?: return
            when (event) {
                is BluetoothStatusEvent.Progress ->
                    logCommand("status progress op=${event.operation} progress=${event.progress}")
                is BluetoothStatusEvent.Status ->
                    logCommand("status code=0x${event.code.toString(16).padStart(2, '0')} message=${event.message}")
                is BluetoothStatusEvent.V2 -> Unit
            }
            // Status events go to both the control waiter and the download stream.
            controlStatusChannel?.trySend(event)
            // `trySend` never suspends; if a channel is full or closed, the event is simply not
            // delivered to it.
            downloadStreamChannel?.trySend(DownloadStreamEvent.Status(event))
        }
    }

    private fun decodeStatusEvent(value: ByteArray): BluetoothStatusEvent? {
        // Precondition: `value` is non-empty, since `first()` throws on an empty array; the caller
        // checks this before decoding.
        val operation = value.first().toInt() and 0xFF
        // Progress packet: operation byte followed by a little-endian float.
        if (value.size == 8 && (operation == 1 || operation == 2)) {
            // The four bytes after the operation byte form the float bits, lowest byte first;
            // bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f.
            val bits = (value[1].toInt() and 0xFF) or
                ((value[2].toInt() and 0xFF) shl 8) or
                ((value[3].toInt() and 0xFF) shl 16) or
                ((value[4].toInt() and 0xFF) shl 24)
            return BluetoothStatusEvent.Progress(operation, Float.fromBits(bits))
        }
        // The progress check runs first, so an 8-byte packet with operation 1 or 2 is never handed
        // to the V2 parser.
        val packet = BluetoothFileV2StatusPacket.parse(value)
        if (packet != null) {
            return BluetoothStatusEvent.V2(packet)
        }
        // Operations 0x81 to 0x85 that the V2 parser rejected are logged in hex, then still fall
        // through to a text status.
        if (operation in 0x81..0x85) {
            logCommand(
                "status v2 unparsed op=0x${operation.toString(16).padStart(2, '0')} bytes=${value.size} hex=${value.toHexString()}",
            )
        }
        // Everything after the operation byte is decoded as UTF-8, with NUL characters and then
        // whitespace trimmed; bytes 03 4F 4B 00 become Status(3, "OK").
        val message = String(value.drop(1).toByteArray(), StandardCharsets.UTF_8).trim('\u0000').trim()
        return BluetoothStatusEvent.Status(operation, message)
    }

    /**
     * A blank detail is replaced with default text for the known codes; code 11 ignores the
     * detail, and unknown codes keep both code and detail.
     */
    private fun mapV2DownloadError(errorPacket: BluetoothFileV2ErrorPacket): BluetoothFileServiceException =
        when (errorPacket.errorCode) {
            2 -> BluetoothFileServiceException.RemoteFileNotFound(
                errorPacket.detail.ifBlank { "Bluetooth remote file not found" },
            )
            11 -> BluetoothFileServiceException.V2NotSupported()
            14 -> BluetoothFileServiceException.RemoteFileLocked(
                errorPacket.detail.ifBlank { "Bluetooth remote file is being written" },
            )
            15 -> BluetoothFileServiceException.RemoteFileChangedDuringSend(
                errorPacket.detail.ifBlank { "Bluetooth remote file changed during send" },
            )
            else -> BluetoothFileServiceException.V2ProtocolError(errorPacket.errorCode, errorPacket.detail)
        }

    /**
     * Requires offset+1 to be within the array; bytes 34 12 read as 0x1234.
     */
    private fun ByteArray.readLeUInt16(
        offset: Int,
    ): Int = (this[offset].toInt() and 0xFF) or
        ((this[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * The result is a Long so that the full unsigned range stays positive; bytes FF FF FF FF read
     * as 4294967295.
     */
    private fun ByteArray.readLeUInt32(
        offset: Int,
    ): Long = (this[offset].toLong() and 0xFFL) or
        ((this[offset + 1].toLong() and 0xFFL) shl 8) or
        ((this[offset + 2].toLong() and 0xFFL) shl 16) or
        ((this[offset + 3].toLong() and 0xFFL) shl 24)

    // CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF.
    private fun ByteArray.crc16CcittFalse(): Int {
        // Each byte is XORed into the high byte of the register, then shifted eight times, with
        // masking that keeps 16 bits; the ASCII string "123456789" yields 0x29B1.
        var crc = 0xFFFF
        for (byte in this) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) {
                    ((crc shl 1) xor 0x1021) and 0xFFFF
                } else {
                    (crc shl 1) and 0xFFFF
                }
            }
        }
        return crc and 0xFFFF
    }

    /**
     * `CRC32.value` returns the unsigned 32-bit checksum held in a Long.
     */
    private fun ByteArray.crc32Value(): Long = CRC32().apply { update(this@crc32Value) }.value

    private fun ByteArrayOutputStream.writeLeUInt16(
        value: Int,
    ) {
        // The low byte is written first, and only the low 16 bits of `value` are emitted.
        write(value and 0xFF)
        write((value ushr 8) and 0xFF)
    }

    private fun ByteArrayOutputStream.writeLeUInt32(
        value: Long,
    ) {
        // Four bytes are written lowest first; any bits above 32 are ignored.
        write((value and 0xFFL).toInt())
        write(((value ushr 8) and 0xFFL).toInt())
        write(((value ushr 16) and 0xFFL).toInt())
        write(((value ushr 24) and 0xFFL).toInt())
    }

    private fun ByteArray.toHexString(maxBytes: Int = 32): String {
        val limited = take(maxBytes)
        // A 40-byte array prints its first 32 bytes followed by " ...(+8B)".
        val suffix = if (size > limited.size) " ...(+${size - limited.size}B)" else ""
        return limited.joinToString(" ") { b ->
            (b.toInt() and 0xFF).toString(16).uppercase(Locale.US).padStart(2, '0')
        } + suffix
    }

    /**
     * Empties the channel without suspending and logs only the count and the last event, so
     * leftovers from an earlier transfer cannot be read as the new download's data.
     */
    private fun drainPendingDownloadStream(
        streamChannel: Channel<DownloadStreamEvent>,
        traceContext: BluetoothDeviceTraceContext?,
    ) {
        var count = 0
        var last: String? = null
        while (true) {
            // `getOrNull` yields null when the channel is empty or closed, which ends the loop.
            val event = streamChannel.tryReceive().getOrNull()
            if (event == null) {
                if (count > 0) {
                    logCommand(
                        "discard stale download stream before START_DOWNLOAD_V2 count=$count last=${last ?: ""}",
                        traceContext,
                    )
                }
                return
            }
            count++
            last = when (event) {
                is DownloadStreamEvent.Data ->
                    "data bytes=${event.chunk.size} hex=${event.chunk.toHexString()}"
                is DownloadStreamEvent.Status -> when (val statusEvent = event.event) {
                    is BluetoothStatusEvent.Progress ->
                        "status progress op=${statusEvent.operation} progress=${statusEvent.progress}"
                    is BluetoothStatusEvent.Status ->
                        "status code=0x${statusEvent.code.toString(16).padStart(2, '0')} message=${statusEvent.message}"
                    is BluetoothStatusEvent.V2 ->
                        "status v2 packet=${statusEvent.packet.javaClass.simpleName}"
                }
            }
        }
    }

    private suspend fun waitForGattDisconnect(
        address: String,
        traceContext: BluetoothDeviceTraceContext?,
    ) {
        // The start time is read once, so every poll compares against the same value.
        val startedAtMillis = disconnectAwaitStartedAtMillis
        if (startedAtMillis <= 0L || disconnectAwaitAddress != address) {
            return
        }
        // Poll until a GATT disconnect for this address is seen after the wait started.
        val disconnected = withTimeoutOrNull(v2DisconnectWaitTimeoutMillis) {
            // Polls every 50 ms; the disconnect must be at or after the start time, so an earlier
            // disconnect of the same address does not count.
            while (lastGattDisconnectedAddress != address || lastGattDisconnectedAtMillis < startedAtMillis) {
                delay(50L)
            }
            true
        }
        // A timeout does not throw: `disconnected` is null, the log shows completed=false, and the
        // caller continues.
        logCommand(
            "disconnect settle address=$address completed=${disconnected == true} waitMs=$v2DisconnectWaitTimeoutMillis",
            traceContext,
        )
    }

    /**
     * 0x1A2B formats as "00001A2B".
     */
    private fun Long.toHex8(): String = java.lang.Long.toString(this, 16)
        .uppercase(Locale.US)
        .padStart(8, '0')

    @Throws(BluetoothFileServiceException.InvalidPayload::class)
    private fun Long.toIntOrThrow(fieldName: String): Int {
        // Rejects negative values and values above Int.MAX_VALUE; for example, 3000000000 throws
        // `InvalidPayload` naming the field.
        if (this < 0 || this > Int.MAX_VALUE.toLong()) {
            throw BluetoothFileServiceException.InvalidPayload("Bluetooth V2 $fieldName exceeds supported range")
        }
        return toInt()
    }
}

/**
 * Holds the device's V2 capability values; `flags` is a bit set in which bit 0 marks download
 * support and bit 2 marks resume with a prefix CRC32, so flags 5 enables both.
 */
private data class BluetoothFileV2Capabilities(
    val majorVersion: Int,
    val minorVersion: Int,
    val flags: Int,
    val maxChunkSize: Int,
    val maxWindowSize: Int,
) {
    val supportsDownload: Boolean
        get() = (flags and 1) != 0

    val supportsResumePrefixCrc32: Boolean
        get() = (flags and 4) != 0
}
