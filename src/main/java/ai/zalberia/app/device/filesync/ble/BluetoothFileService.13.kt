/*
 * Receives version 2 file-download chunk frames over Bluetooth and checks each one before
 * appending it to a shared download buffer. The caller keeps the per-download state in Ref
 * holders: session id, next sequence, buffer, expected size, completion flag and checksums.
 * consumeChunkFrame and replayBufferedFrames both change those same holders. Chunks that arrive
 * before metadata are parsed and held by bufferPreMetaChunk, then replayed in arrival order once a
 * session id is set. Logging is throttled to milestone summaries and the first few raw stream
 * events.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * traceLogger defaults to a lambda that drops every entry, so nothing is logged unless one is
 * supplied.
 */
class BluetoothFileService(
    private val client: BluetoothDeviceClient,
    private val io: BluetoothIoCoordinator,
    private val traceLogger: BluetoothLogHook = { },
    private val readTimeoutMs: Long = BluetoothFileControlBleContract.DEFAULT_READ_TIMEOUT_MS,
    private val writeTimeoutMs: Long = BluetoothFileControlBleContract.DEFAULT_WRITE_TIMEOUT_MS
) {
    // The op value handed to BluetoothFileV2ChunkFrame.parse when decoding chunks buffered before
    // metadata.
    private val v2ChunkOp: Int = BluetoothFileControlBleContract.DOWNLOAD_DATA_OP_V2
    // The cap on raw stream events logged per download, checked against the caller's counter in
    // maybeLogDownloadStreamEvent.
    private val v2InitialStreamEventLogCount: Int =
        BluetoothFileControlBleContract.DOWNLOAD_V2_INITIAL_STREAM_EVENT_LOG_COUNT

    private fun logCommand(message: String, traceContext: BluetoothDeviceTraceContext? = null) {
        traceLogger(BluetoothLogEntry(message = message, category = BluetoothLogCategory.COMMAND, deviceContext = traceContext))
    }

    // Unlike logCommand, this files the entry under DATA and attaches the raw payload.
    private fun logData(message: String, payload: ByteArray, context: BluetoothDeviceTraceContext? = null) {
        traceLogger(BluetoothLogEntry(message = message, category = BluetoothLogCategory.DATA, payload = payload, deviceContext = context))
    }

    private fun maybeLogV2ChunkSummary(
        sequence: Long,
        offset: Long,
        dataLength: Int,
        committedBytes: Int,
        expectedFileSize: Int?,
        traceContext: BluetoothDeviceTraceContext?
    ) {
        // The sequence is zero-based, so with a packet interval of N the chunks logged are 0, N-1,
        // 2N-1 and so on.
        val hasChunkMilestone = sequence == 0L ||
            ((sequence + 1L) % BluetoothFileControlBleContract.DOWNLOAD_CHUNK_LOG_EVERY_N_PACKETS) == 0L
        // An unknown or non-positive size turns off byte milestones and the progress suffix, which
        // also avoids dividing by zero below.
        val boundedTotal = expectedFileSize?.takeIf { it > 0 }
        val hasProgressMilestone = boundedTotal?.let { total ->
            val current = committedBytes / BluetoothFileControlBleContract.DOWNLOAD_CHUNK_LOG_EVERY_N_BYTES
            // This is the byte count before this chunk. With a byte step B, a 30-byte chunk taking
            // the total from B-10 to B+20 gives previous 0 and current 1, so it logs. The lower
            // bound of 0 stops a negative difference.
            val previous = (committedBytes - dataLength).coerceAtLeast(0) / BluetoothFileControlBleContract.DOWNLOAD_CHUNK_LOG_EVERY_N_BYTES
            current > previous || committedBytes >= total
        } ?: false

        if (!hasChunkMilestone && !hasProgressMilestone) return

        // The percentage is clamped so an overshoot prints as 100.0%.
        val progressSuffix = boundedTotal?.let { total ->
            val percent = ((committedBytes.toDouble() / total.toDouble()) * 100.0).coerceIn(0.0, 100.0)
            " progress=$committedBytes/$total (${"%.1f".format(percent)}%)"
        }.orEmpty()
        logCommand(
            "DOWNLOAD_V2 chunk_summary seq=$sequence offset=$offset len=$dataLength received=$committedBytes$progressSuffix",
            traceContext
        )
    }

    // Logs only the first few raw stream events of a download.
    private fun maybeLogDownloadStreamEvent(
        loggedStreamEventCount: Ref.IntRef,
        context: BluetoothDeviceTraceContext?,
        event: DownloadStreamEvent
    ) {
        // The counter lives in a Ref the caller keeps for the whole download, so the cap holds
        // across calls. Once the cap is reached, the method returns without counting.
        if (loggedStreamEventCount.element >= v2InitialStreamEventLogCount) return
        // The counter is bumped before logging, so the logged indexes start at 1.
        loggedStreamEventCount.element++
        val description = when (event) {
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
        logCommand("DOWNLOAD_V2 stream[${loggedStreamEventCount.element}] $description", context)
    }

    // Returns null while more data is needed, and the finalized bytes once the download completes.
    // Any failed check throws before the buffer or sequence changes, so the shared state stays
    // untouched.
    private suspend fun consumeChunkFrame(
        frame: BluetoothFileV2ChunkFrame,
        expectedSessionId: Ref.ObjectRef<Int?>,
        expectedSequence: Ref.LongRef,
        downloadBuffer: Ref.ObjectRef<ByteArrayOutputStream>,
        expectedDataSize: Ref.ObjectRef<Int?>,
        context: BluetoothDeviceTraceContext?,
        blobReceived: Ref.BooleanRef,
        metaSha256: Ref.ObjectRef<Long?>,
        metaCrc32: Ref.ObjectRef<Long?>,
        progressThrottleState: DownloadProgressThrottleState,
        onProgress: suspend (Double) -> Unit
    ): ByteArray? {
        // No locked session id means metadata has not arrived yet, and this is reported as a
        // metadata timeout.
        val lockedSessionId = expectedSessionId.element
            ?: throw BluetoothFileServiceException.V2MetaTimeout("Bluetooth V2 session metadata is missing")
        if (frame.sessionId != lockedSessionId) {
            throw BluetoothFileServiceException.V2SessionMismatch(lockedSessionId, frame.sessionId)
        }
        if (frame.sequence != expectedSequence.element) {
            throw BluetoothFileServiceException.V2SequenceMismatch(expectedSequence.element, frame.sequence)
        }

        // Chunks must be contiguous. If 512 bytes are buffered, the frame's offset must be exactly
        // 512, so gaps and overlaps are rejected.
        val currentOffset = downloadBuffer.element.size().toLong()
        if (frame.offset != currentOffset) {
            throw BluetoothFileServiceException.V2OffsetMismatch(currentOffset, frame.offset)
        }
        if (frame.dataLength != frame.payload.size) {
            throw BluetoothFileServiceException.V2InvalidChunkLength(frame.dataLength, frame.payload.size)
        }

        // The CRC-16/CCITT-FALSE is computed over the payload only and compared with the frame's
        // own value.
        val calculatedChunkCrc = frame.payload.crc16CcittFalse()
        if (calculatedChunkCrc != frame.payloadCrc16) {
            throw BluetoothFileServiceException.V2ChunkCrcMismatch(
                expected = frame.payloadCrc16,
                actual = calculatedChunkCrc,
                sequence = frame.sequence,
                offset = frame.offset
            )
        }

        val expectedSize = expectedDataSize.element
        // With an expected size of 1000, 900 bytes buffered and a 200-byte payload, the total
        // would be 1100 > 1000, so this throws. A null expected size skips the bound.
        if (expectedSize != null && currentOffset + frame.payload.size > expectedSize.toLong()) {
            throw BluetoothFileServiceException.InvalidPayload("Bluetooth V2 download exceeds expected size")
        }

        // The next sequence advances only after the payload is written, keeping the two in step.
        downloadBuffer.element.write(frame.payload)
        expectedSequence.element += 1
        maybeLogV2ChunkSummary(
            sequence = frame.sequence,
            offset = frame.offset,
            dataLength = frame.dataLength,
            committedBytes = downloadBuffer.element.size(),
            expectedFileSize = expectedDataSize.element,
            traceContext = context
        )
        // Progress is the buffered fraction of a known positive size, clamped to [0, 1]. The
        // throttle state decides whether onProgress is actually called.
        expectedDataSize.element?.takeIf { it > 0 }?.let { totalBytes ->
            val progress = (downloadBuffer.element.size().toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0)
            emitDownloadProgressIfNeeded(
                progress = progress,
                state = progressThrottleState,
                onProgress = onProgress
            )
        }
        // Completion depends on the buffered size, the expected size and the blob-received flag
        // together.
        if (!shouldFinishV2Download(downloadBuffer.element.size(), expectedDataSize.element, blobReceived.element)) {
            return null
        }

        val bytes = downloadBuffer.element.toByteArray()
        // receivedChunkCount is the next expected sequence after the increment.
        return finalizeV2DownloadedBytes(
            bytes = bytes,
            expectedSize = expectedDataSize.element,
            metaSha256 = metaSha256.element,
            metaCrc32 = metaCrc32.element,
            receivedChunkCount = expectedSequence.element,
            progressThrottleState = progressThrottleState,
            onProgress = onProgress
        )
    }

    private fun bufferPreMetaChunk(
        payload: ByteArray,
        bufferedPreMetaChunkFrames: MutableList<BluetoothFileV2ChunkFrame>,
        context: BluetoothDeviceTraceContext?
    ) {
        val frame = BluetoothFileV2ChunkFrame.parse(
            data = payload,
            opContract = v2ChunkOp
        )
        // An unparsable frame is logged and dropped rather than thrown, so noise before metadata
        // cannot fail the download.
        if (frame == null) {
            logCommand(
                "discard invalid pre-meta data bytes=${payload.size} hex=${payload.toHexString()}",
                context
            )
            return
        }

        // Session, sequence and offset are not checked here. Those checks happen when the frame is
        // replayed through consumeChunkFrame.
        bufferedPreMetaChunkFrames += frame
        logCommand(
            "buffer pre-meta chunk session=${frame.sessionId} seq=${frame.sequence} offset=${frame.offset} len=${frame.dataLength} buffered=${bufferedPreMetaChunkFrames.size}",
            context
        )
    }

    private suspend fun replayBufferedFrames(
        bufferedPreMetaChunkFrames: MutableList<BluetoothFileV2ChunkFrame>,
        expectedSessionId: Ref.ObjectRef<Int?>,
        expectedSequence: Ref.LongRef,
        downloadBuffer: Ref.ObjectRef<ByteArrayOutputStream>,
        expectedDataSize: Ref.ObjectRef<Int?>,
        context: BluetoothDeviceTraceContext?,
        blobReceived: Ref.BooleanRef,
        metaSha256: Ref.ObjectRef<Long?>,
        metaCrc32: Ref.ObjectRef<Long?>,
        progressThrottleState: DownloadProgressThrottleState,
        onProgress: suspend (Double) -> Unit
    ): ByteArray? {
        if (bufferedPreMetaChunkFrames.isEmpty()) return null

        // The list is copied and then cleared before replaying, so it ends up empty even if a
        // frame throws or the download completes early. Any frames after the completing one are
        // discarded.
        val frames = bufferedPreMetaChunkFrames.toList()
        bufferedPreMetaChunkFrames.clear()
        // The session is logged as -1 when no id is set yet.
        logCommand(
            "replay pre-meta buffered count=${frames.size} session=${expectedSessionId.element ?: -1}",
            context
        )

        for (frame in frames) {
            val completed = consumeChunkFrame(
                frame = frame,
                expectedSessionId = expectedSessionId,
                expectedSequence = expectedSequence,
                downloadBuffer = downloadBuffer,
                expectedDataSize = expectedDataSize,
                context = context,
                blobReceived = blobReceived,
                metaSha256 = metaSha256,
                metaCrc32 = metaCrc32,
                progressThrottleState = progressThrottleState,
                onProgress = onProgress
            )
            // The first frame that completes the download ends the replay and returns the
            // finalized bytes.
            if (completed != null) {
                return completed
            }
        }

        // Every buffered frame was accepted, but the download still needs more chunks.
        return null
    }

}
