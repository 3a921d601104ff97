/*
 * Supports a v2 chunked file download over a Bluetooth GATT connection, together with the
 * connection state kept alongside it. The flow starts by writing a capability query to the command
 * characteristic and waiting for the reply on the status channel. From that reply and any bytes
 * already committed, it builds the start-download command, then checks the device's resume
 * acceptance against the local prefix. When the transfer ends, it verifies size, chunk count and
 * CRC32, and it classifies failures as retryable or not. Volatile fields carry one pending
 * characteristic read from its request to its GATT callback, and they also record the last
 * disconnect, since they are read and written from GATT callback threads.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout

class BluetoothFileService {
    private val _connectedDevice = MutableStateFlow<BluetoothFileVisibleDevice?>(null)
    private val _connectedDeviceName = MutableStateFlow<String?>(null)

    /**
     * Used as a pair with pendingReadUuid. A read result resumes this continuation only when the
     * callback's characteristic UUID matches.
     */
    @Volatile private var pendingReadContinuation: CancellableContinuation<ByteArray>? = null
    @Volatile private var pendingReadUuid: UUID? = null
    /**
     * Cleared by markGattDisconnected once a disconnect arrives for the same address.
     */
    @Volatile private var disconnectAwaitAddress: String? = null
    @Volatile private var lastGattDisconnectedAddress: String? = null
    @Volatile private var lastGattDisconnectedAtMillis: Long = 0L
    /**
     * While true, shouldRetryV2Download returns false for every error, so a user-initiated
     * disconnect is never retried.
     */
    @Volatile private var manualDisconnectRequested: Boolean = false

    private val v2CapabilityTimeoutMillis: Long
    private val v2QueryCapsOp: Int
    private val v2StartDownloadOp: Int
    private val v2DesiredWindowSize: Int
    private val v2FallbackChunkSize: Int
    private val defaultGattMtu: Int
    private val gattNotificationHeaderBytes: Int
    private val v2ChunkFrameHeaderBytes: Int
    private val v2ProgressEmissionMinimumIntervalMillis: Long
    private val v2ProgressEmissionMinimumDelta: Double
    private val v2ChunkLogStride: Long
    /**
     * Only values above defaultGattMtu change chunk sizing; anything else falls back to
     * v2FallbackChunkSize.
     */
    @Volatile private var negotiatedMtu: Int

    private suspend fun queryV2Capabilities(
        command: BluetoothGattCharacteristic,
        statusChannel: Channel<BluetoothStatusEvent>,
        traceContext: BluetoothDeviceTraceContext
    ): BluetoothFileV2Capabilities {
        logCommand("QUERY_CAPS_V2 begin", traceContext)
        // The one-byte query is written before the timeout starts, so v2CapabilityTimeoutMillis
        // bounds only the wait for the reply.
        writeCharacteristic(command, byteArrayOf(v2QueryCapsOp.toByte()))
        return try {
            withTimeout(v2CapabilityTimeoutMillis) {
                awaitV2Capabilities(statusChannel, traceContext)
            }
        } catch (e: TimeoutCancellationException) {
            // Turning the coroutine timeout into a service exception keeps it from looking like
            // cancellation, and shouldRetryV2Download treats it as retryable.
            throw BluetoothFileServiceException.V2CapabilityTimeout()
        }
    }

    /**
     * The layout is op, flag, chunk size LE16, window LE16, resume offset LE32, prefix CRC32 LE32,
     * name length, then name bytes. That is 15 fixed bytes plus the name, so "a.txt" gives a
     * 20-byte command.
     */
    private fun buildStartDownloadV2CommandPayload(
        fileName: String,
        committedBytes: ByteArray,
        capabilities: BluetoothFileV2Capabilities
    ): ByteArray {
        val fileNameBytes = fileName.toByteArray(StandardCharsets.UTF_8)
        // The name length is written as a single byte below, so names must be 1 to 255 UTF-8
        // bytes.
        if (fileNameBytes.isEmpty() || fileNameBytes.size > 0xFF) {
            throw BluetoothFileServiceException.InvalidPayload("Invalid bluetooth download file name")
        }
        val desiredChunkSize = resolveDesiredChunkSize(capabilities)
        val desiredWindowSize = resolveDesiredWindowSize(capabilities)
        // Resume is requested only when local bytes exist and the device supports prefix CRC32.
        // Otherwise the flag is 0x00 and both offset and CRC are sent as zero, meaning a fresh
        // download.
        val resumeFlag = committedBytes.isNotEmpty() && capabilities.supportsResumePrefixCrc32
        val resumeOffset = if (resumeFlag) committedBytes.size else 0
        val resumePrefixCrc32 = if (resumeFlag) committedBytes.crc32Value() else 0L
        return ByteArrayOutputStream().apply {
            write(v2StartDownloadOp)
            write(if (resumeFlag) 0x01 else 0x00)
            writeLeUInt16(desiredChunkSize)
            writeLeUInt16(desiredWindowSize)
            writeLeUInt32(resumeOffset.toLong())
            writeLeUInt32(resumePrefixCrc32)
            write(fileNameBytes.size)
            write(fileNameBytes)
        }.toByteArray()
    }

    private fun resolveDesiredChunkSize(capabilities: BluetoothFileV2Capabilities): Int {
        // Takes the smaller of the device maximum and the local limit. For example, a device
        // maximum of 500 with an MTU-limited size of 200 requests 200.
        if (capabilities.maxChunkSize <= 0) {
            throw BluetoothFileServiceException.V2ProtocolError(0, "invalid v2 max chunk size")
        }
        val mtuLimitedChunkSize = resolvedMtuLimitedChunkSize()
        return if (mtuLimitedChunkSize != null) {
            capabilities.maxChunkSize.coerceAtMost(mtuLimitedChunkSize)
        } else {
            // 无协商 MTU 时，退化到保守的默认 chunk 大小。
            capabilities.maxChunkSize.coerceAtMost(v2FallbackChunkSize)
        }
    }

    private fun resolveDesiredWindowSize(capabilities: BluetoothFileV2Capabilities): Int {
        if (capabilities.maxWindowSize <= 0) {
            throw BluetoothFileServiceException.V2ProtocolError(0, "invalid v2 max window size")
        }
        return capabilities.maxWindowSize.coerceAtMost(v2DesiredWindowSize)
    }

    private fun resolvedMtuLimitedChunkSize(): Int? {
        // Returns null when the MTU was never raised above the default, and also when the headers
        // use up the whole MTU.
        if (negotiatedMtu <= defaultGattMtu) return null
        // 这里按 notification 的 payload 预算来推导 v2 分块大小，而不是直接把 MTU 当作 chunk 字节数。
        return (negotiatedMtu - gattNotificationHeaderBytes - v2ChunkFrameHeaderBytes).takeIf { it > 0 }
    }

    private fun shouldLogV2ChunkSummary(sequence: Long): Boolean {
        // Sequence 0 is always logged; later chunks are logged only on multiples of the stride.
        return sequence == 0L || (sequence % v2ChunkLogStride) == 0L
    }

    private fun maybeLogV2ChunkSummary(
        sequence: Long,
        offset: Long,
        dataLength: Int,
        committedBytes: Int,
        expectedFileSize: Int?,
        traceContext: BluetoothDeviceTraceContext
    ) {
        if (!shouldLogV2ChunkSummary(sequence)) return
        // Reports 0% when the size is unknown or zero, which avoids dividing by zero. With 512 of
        // 2048 bytes committed, the log shows "25.0". Locale.US keeps the decimal point a dot.
        val progressPercent = if (expectedFileSize != null && expectedFileSize > 0) {
            (committedBytes.toDouble() / expectedFileSize.toDouble()) * 100.0
        } else {
            0.0
        }
        logCommand(
            "DOWNLOAD_V2 chunk-summary seq=$sequence offset=$offset len=$dataLength committed=$committedBytes progress=${String.format(Locale.US, "%.1f", progressPercent)}%",
            traceContext
        )
    }

    private suspend fun emitDownloadProgressIfNeeded(
        progress: Double,
        state: DownloadProgressThrottleState,
        onProgress: (suspend (Double) -> Unit)?
    ) {
        val callback = onProgress ?: return
        // Progress is clamped first, so the comparisons and the callback only ever see 0..1.
        val clamped = progress.coerceIn(0.0, 1.0)
        val nowMillis = System.currentTimeMillis()
        val intervalElapsed = state.lastEmissionAtMillis <= 0L ||
            (nowMillis - state.lastEmissionAtMillis) >= v2ProgressEmissionMinimumIntervalMillis
        val deltaChanged = state.lastEmittedProgress.isNaN() ||
            kotlin.math.abs(clamped - state.lastEmittedProgress) >= v2ProgressEmissionMinimumDelta
        // An emission is skipped only when it is too soon and the change is too small. Reaching 0
        // or 1 always emits, and so does the first call, detected by a zero timestamp or NaN
        // progress.
        val shouldEmit = clamped <= 0.0 || clamped >= 1.0 || intervalElapsed || deltaChanged
        if (!shouldEmit) return
        // The throttle state changes only when the callback is actually invoked.
        state.lastEmittedProgress = clamped
        state.lastEmissionAtMillis = nowMillis
        callback(clamped)
    }

    private fun resolveAcceptedResumeBytes(existingBytes: ByteArray, meta: BluetoothFileV2Meta): ByteArray {
        // A restart discards every local byte, so the caller downloads from zero.
        if (meta.restartRequired) return ByteArray(0)
        val acceptedOffset = meta.acceptedOffset.toIntOrThrow("accepted offset")
        // The device may accept fewer bytes than are held locally, but never more.
        if (acceptedOffset > existingBytes.size) {
            throw BluetoothFileServiceException.V2OffsetMismatch(existingBytes.size, meta.acceptedOffset)
        }
        // For example, holding 1000 bytes with 800 accepted keeps the first 800, and their CRC32
        // must equal the value in meta.
        val acceptedBytes = if (acceptedOffset == existingBytes.size) {
            existingBytes
        } else {
            existingBytes.copyOf(acceptedOffset)
        }
        // An empty accepted prefix needs no checksum, so a fresh start passes without one.
        if (acceptedBytes.isNotEmpty()) {
            if (!meta.hasAcceptedPrefixCrc32) {
                throw BluetoothFileServiceException.V2ProtocolError(0, "accepted prefix checksum missing in v2 meta")
            }
            if (acceptedBytes.crc32Value() != meta.acceptedPrefixCrc32) {
                throw BluetoothFileServiceException.V2ProtocolError(0, "accepted prefix checksum mismatch")
            }
        }
        return acceptedBytes
    }

    private fun shouldFinishV2Download(
        bytesReceived: Int,
        expectedFileSize: Int?,
        endReceived: Boolean
    ): Boolean {
        // A matching byte count is not enough on its own; the end frame must also have been
        // received.
        return expectedFileSize != null &&
            bytesReceived == expectedFileSize &&
            endReceived
    }

    private suspend fun finalizeV2DownloadedBytes(
        commitBytes: ByteArray,
        expectedFileSize: Int?,
        expectedFileCrc32: Long?,
        expectedTotalChunks: Long?,
        receivedChunkCount: Long,
        progressState: DownloadProgressThrottleState,
        onProgress: (suspend (Double) -> Unit)?
    ): ByteArray {
        // Checks run in order: the size must be present, the size must match, then the chunk count
        // and CRC32 are compared only when the device supplied them.
        if (expectedFileSize == null) {
            throw BluetoothFileServiceException.V2MetaTimeout("Bluetooth V2 file size is missing")
        }
        if (commitBytes.size != expectedFileSize) {
            throw BluetoothFileServiceException.InvalidPayload("Bluetooth V2 download size mismatch")
        }
        if (expectedTotalChunks != null) {
            if (expectedTotalChunks != receivedChunkCount) {
                throw BluetoothFileServiceException.V2ProtocolError(0, "chunk count mismatch")
            }
        }
        if (expectedFileCrc32 != null) {
            if (commitBytes.crc32Value() != expectedFileCrc32) {
                throw BluetoothFileServiceException.InvalidPayload("Bluetooth V2 download checksum mismatch")
            }
        }

        // A value of 1.0 always passes the throttle, so the final progress callback is guaranteed.
        emitDownloadProgressIfNeeded(1.0, progressState, onProgress)
        // When the device sent no CRC32, 0 is logged in its place.
        logCommand(
            "download v2 completed bytes=${commitBytes.size} expectedSize=$expectedFileSize expectedCrc32=0x${(expectedFileCrc32 ?: 0L).toHex8()} chunks=$receivedChunkCount"
        )
        return commitBytes
    }

    private fun shouldRetryV2Download(error: Throwable): Boolean {
        if (manualDisconnectRequested) return false
        // Transport, timeout and framing errors are retried. Payload problems such as a size or
        // checksum mismatch are not, because a new attempt would likely fetch the same bytes.
        return when (error) {
            is BluetoothFileServiceException.ConnectionFailed,
            is BluetoothFileServiceException.CharacteristicNotFound,
            is BluetoothFileServiceException.NotifySetupFailed,
            is BluetoothFileServiceException.Disconnected,
            is BluetoothFileServiceException.Timeout,
            is BluetoothFileServiceException.V2CapabilityTimeout,
            is BluetoothFileServiceException.V2MetaTimeout,
            is BluetoothFileServiceException.V2SessionMismatch,
            is BluetoothFileServiceException.V2SequenceMismatch,
            is BluetoothFileServiceException.V2OffsetMismatch,
            is BluetoothFileServiceException.V2ChunkCrcMismatch,
            is BluetoothFileServiceException.V2InvalidChunkLength,
            is BluetoothFileServiceException.V2EndNotReceived -> true
            is BluetoothFileServiceException.V2ProtocolError -> {
                // Protocol errors are retried only when their message describes a transport
                // failure or a bad chunk frame; prefix checksum errors therefore stop the
                // download.
                isRecoverableTransportDetail(error.message.orEmpty()) ||
                    error.message.orEmpty().contains("invalid v2 chunk frame", ignoreCase = true)
            }
            else -> false
        }
    }

    private fun isRecoverableTransportDetail(message: String): Boolean {
        // Matching is case-insensitive. The bare "disconnected" check already covers "device
        // disconnected".
        val normalized = message.trim().lowercase(Locale.US)
        return normalized.contains("notify send failed") ||
            normalized.contains("congestion timeout") ||
            normalized.contains("connection lost") ||
            normalized.contains("device disconnected") ||
            normalized.contains("disconnected")
    }

    private fun updateConnectedDeviceState(device: BluetoothFileVisibleDevice?) {
        // Both flows change together, and the name becomes null whenever the device does.
        _connectedDevice.value = device
        _connectedDeviceName.value = device?.name
    }

    private fun markGattDisconnected(gatt: BluetoothGatt) {
        // Callbacks without a usable address are ignored, so no disconnect time is recorded for
        // them.
        val address = gatt.device?.address?.takeIf { it.isNotBlank() } ?: return
        lastGattDisconnectedAddress = address
        lastGattDisconnectedAtMillis = System.currentTimeMillis()
        // Only the awaited address is cleared; a disconnect from a different device leaves the
        // wait in place.
        if (disconnectAwaitAddress == address) {
            disconnectAwaitAddress = null
        }
    }

    private fun handleCharacteristicRead(characteristic: BluetoothGattCharacteristic, status: Int, value: ByteArray) {
        // Results for other characteristics are ignored, so the pending read stays open.
        if (pendingReadUuid != characteristic.uuid) return
        val continuation = pendingReadContinuation ?: return
        // Both fields are cleared before resuming, so a duplicate callback finds no continuation
        // and cannot resume it twice.
        pendingReadContinuation = null
        pendingReadUuid = null
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logCommand("characteristic read uuid=${characteristic.uuid} bytes=${value.size}")
            continuation.resume(value)
        } else {
            // A failed GATT status becomes ConnectionFailed, which shouldRetryV2Download treats as
            // retryable.
            continuation.resumeWithException(BluetoothFileServiceException.ConnectionFailed("Bluetooth read failed (status=$status)"))
        }
    }

}
