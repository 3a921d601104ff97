/*
 * Downloads one named file from a connected device over Bluetooth GATT with a V2 protocol built on
 * three characteristics: command for writes, status for control packets and data for chunk frames.
 * An attempt negotiates the MTU, turns on both notifications, installs the status and stream
 * channels, queries capabilities and writes a start command carrying any resume prefix. It then
 * reads one stream event at a time. META fixes the session and the resume point, data frames
 * append to the buffer, and END confirms the size and checksum. The characteristics and MTU are
 * held in volatile fields, and a caller-owned attempt state carries the committed bytes from one
 * attempt to the next.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Both timeouts are in milliseconds: v2MetaTimeoutMillis caps the time from the start of an
 * attempt until META_V2 arrives, and downloadTimeoutMillis caps the wait for each event after
 * that. v2PreferredMtu is the MTU requested each attempt, and v2ChunkOp is passed to every
 * chunk-frame parse.
 */
class BluetoothFileService internal constructor(
    private val context: Context,
    private val downloadTimeoutMillis: Long,
    private val v2MetaTimeoutMillis: Long,
    private val v2PreferredMtu: Int,
    private val v2ChunkOp: Int,
) {
    /**
     * Target of both the capability query and the start command; an attempt fails with
     * CharacteristicNotFound while this is null.
     */
    @Volatile
    private var commandCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Enabled for notifications each attempt; an attempt fails if it is null.
     */
    @Volatile
    private var dataCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Status notifications carry the capability reply and the META_V2, END_V2, error and done
     * packets.
     */
    @Volatile
    private var statusCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Read here only for the START_DOWNLOAD_V2 log line, after the MTU request has run.
     */
    @Volatile
    private var negotiatedMtu: Int = 0

    /**
     * Runs one V2 download attempt: checks the GATT setup, negotiates the MTU, starts the download
     * and consumes status and data events until the file is complete. On any failure other than a
     * cancellation the bytes received so far are stored in [attemptState] so a later attempt can resume.
     */
    private suspend fun performV2DownloadAttempt(
        fileName: String,
        attemptState: V2DownloadAttemptState,
        traceContext: BluetoothDeviceTraceContext,
        onProgress: suspend (Double) -> Unit,
    ): ByteArray {
        // Each volatile field is read once into a local, so a concurrent change to a field cannot
        // swap a characteristic in the middle of the attempt.
        val gatt = requireActiveGatt()
        val cmdChar = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth command characteristic is missing"
            )
        val dataChar = dataCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth data characteristic is missing"
            )
        val statusChar = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth status characteristic is missing"
            )
        // Checked before notifications are touched or channels installed, so a rejected call
        // leaves any running operation's channels in place.
        if (isOperationInFlight()) {
            throw BluetoothFileServiceException.AlreadyRunning()
        }

        // MTU and notification setup run before the channels are installed and before any command
        // is written.
        requestMtuBestEffort(v2PreferredMtu, traceContext)
        ensureStatusNotification(gatt, statusChar)
        ensureDataNotification(gatt, dataChar)

        // Both channels exist before the capability query and start command go out, so replies
        // cannot arrive before something is listening; the finally block removes them on every
        // exit.
        val statusChannel = installStatusChannel()
        val streamChannel = installDownloadStreamChannel()
        // The buffer starts with the committed prefix, so progress fractions and the final length
        // count resumed bytes as already received.
        val committedSnapshot = attemptState.committedBytes
        var received = ByteArrayOutputStream()
        if (committedSnapshot.isNotEmpty()) {
            received.write(committedSnapshot)
        }
        // Filled by META_V2 and END_V2; while null, the finish check and progress reporting have
        // no target size.
        var expectedFileSize: Int? = null
        var expectedCrc32: Long? = null
        var sessionId: Int? = null
        var receivedChunkCount = 0L
        var endReceived = false
        var endTotalChunks: Long? = null
        // Computed once before the capability query, so time spent on the query counts against the
        // META deadline.
        val v2EndDeadline = System.currentTimeMillis() + v2MetaTimeoutMillis
        // Data frames that arrive before META_V2 are kept and replayed once the session is known.
        val preMetaChunks = ArrayList<ByteArray>()
        // A fresh start records 0.0 and the current time as its last progress state; a resume
        // records NaN and 0L, and NaN compares unequal to any fraction.
        val progressState = DownloadProgressThrottleState(
            if (committedSnapshot.isEmpty()) 0.0 else Double.NaN,
            if (committedSnapshot.isEmpty()) System.currentTimeMillis() else 0L,
        )
        var streamEventCount = 0
        var metaReceived = false

        // The index counts every event, data included, but only status events are logged, so gaps
        // in the logged index show how many data frames came in between.
        fun maybeLogDownloadStreamEvent(event: DownloadStreamEvent) {
            streamEventCount += 1
            if (event is DownloadStreamEvent.Status) {
                logCommand("STREAM_EVENT index=$streamEventCount event=${event.event}", traceContext)
            }
        }

        fun bufferPreMetaChunk(chunk: ByteArray) {
            preMetaChunks.add(chunk)
            logCommand(
                "BUFFER_PRE_META_CHUNK bytes=${chunk.size} buffered=${preMetaChunks.size}",
                traceContext,
            )
        }

        // Checks the session only once META has set one, appends the payload at the end of the
        // buffer, then reports progress; for example 3000 of 12000 bytes reports 0.25. It returns
        // null until shouldFinishV2Download agrees, and otherwise the finalized bytes.
        suspend fun consumeChunkFrame(frame: BluetoothFileV2ChunkFrame): ByteArray? {
            val activeSessionId = sessionId
            if (activeSessionId != null && frame.sessionId != activeSessionId) {
                throw BluetoothFileServiceException.V2SessionMismatch(activeSessionId, frame.sessionId)
            }
            received.write(frame.payload)
            receivedChunkCount += 1
            val total = expectedFileSize
            if (total != null && total > 0) {
                emitDownloadProgressIfNeeded(
                    (received.size().toDouble() / total).coerceIn(0.0, 1.0),
                    progressState,
                    onProgress,
                )
            }
            if (!shouldFinishV2Download(received.size(), expectedFileSize, endReceived)) {
                return null
            }
            return finalizeV2DownloadedBytes(
                received.toByteArray(),
                expectedFileSize,
                expectedCrc32,
                endTotalChunks,
                receivedChunkCount,
                progressState,
                onProgress,
            )
        }

        // The list is copied and cleared before any frame is consumed, so it ends empty even when
        // a frame completes the file and the loop returns early.
        suspend fun replayBufferedFrames(): ByteArray? {
            if (preMetaChunks.isEmpty()) {
                return null
            }
            val buffered = preMetaChunks.toList()
            preMetaChunks.clear()
            for (chunk in buffered) {
                // A buffered frame that fails to parse becomes a protocol error only here, after
                // META, because frames were stored raw.
                val frame = BluetoothFileV2ChunkFrame.parse(chunk, v2ChunkOp)
                    ?: throw BluetoothFileServiceException.V2ProtocolError(0, "invalid v2 chunk frame")
                val completed = consumeChunkFrame(frame)
                if (completed != null) {
                    return completed
                }
            }
            return null
        }

        try {
            // The reply is read from the status channel; any capability set that does not support
            // download ends the attempt before the start command is sent.
            val capabilities = queryV2Capabilities(cmdChar, statusChannel, traceContext)
            if (!capabilities.supportsDownload) {
                throw BluetoothFileServiceException.V2NotSupported()
            }
            // Runs before the start command is written, so anything it takes off the stream
            // channel was queued before this transfer began.
            drainPendingDownloadStream(streamChannel, traceContext)

            // The start command carries the committed prefix, and the chunk and window sizes
            // derived from the device capabilities, so the device can choose where to resume.
            val payload = buildStartDownloadV2CommandPayload(
                fileName,
                attemptState.committedBytes,
                capabilities,
            )
            writeCharacteristic(cmdChar, payload)
            logCommand(
                "START_DOWNLOAD_V2 file=$fileName resumeBytes=${committedSnapshot.size} " +
                    "resumeCrc32=0x${toHex8(crc32Value(committedSnapshot))} " +
                    "mtu=$negotiatedMtu desiredChunk=${resolveDesiredChunkSize(capabilities)} " +
                    "desiredWindow=${resolveDesiredWindowSize(capabilities)}",
                traceContext,
            )

            // The loop is left only by returning finished bytes or by throwing.
            while (true) {
                // Before META_V2 the overall meta deadline applies, afterwards a per-event timeout.
                val remainingTimeout = if (metaReceived) {
                    downloadTimeoutMillis
                } else {
                    (v2EndDeadline - System.currentTimeMillis()).coerceAtLeast(1L)
                }
                // A timeout is turned into the phase it happened in: before META it is
                // V2MetaTimeout, after META with no END it is V2EndNotReceived, and after END it
                // is a plain Timeout for the missing chunks.
                val event = try {
                    withTimeout(remainingTimeout) {
                        streamChannel.receive()
                    }
                } catch (_: TimeoutCancellationException) {
                    throw if (metaReceived) {
                        if (!endReceived) {
                            BluetoothFileServiceException.V2EndNotReceived(
                                "Bluetooth V2 download timed out before END_V2"
                            )
                        } else {
                            BluetoothFileServiceException.Timeout(
                                "Bluetooth V2 download timed out waiting for remaining chunks"
                            )
                        }
                    } else {
                        BluetoothFileServiceException.V2MetaTimeout()
                    }
                }
                maybeLogDownloadStreamEvent(event)
                when (event) {
                    is DownloadStreamEvent.Data -> {
                        // A META_V2 packet sets metaReceived and sessionId together, so any frame
                        // that comes before it is kept raw rather than parsed.
                        if (metaReceived && sessionId != null) {
                            val frame = BluetoothFileV2ChunkFrame.parse(event.chunk, v2ChunkOp)
                                ?: throw BluetoothFileServiceException.V2ProtocolError(
                                    0,
                                    "invalid v2 chunk frame"
                                )
                            val completed = consumeChunkFrame(frame)
                            if (completed != null) {
                                return completed
                            }
                        } else {
                            bufferPreMetaChunk(event.chunk)
                        }
                    }
                    is DownloadStreamEvent.Status -> when (val statusEvent = event.event) {
                        is BluetoothStatusEvent.Progress -> Unit
                        is BluetoothStatusEvent.Status -> {
                            // Status code 4 is treated as a device failure, and a message
                            // containing "unsupported" in any case is reported as V2NotSupported
                            // instead of a mapped device error.
                            if (statusEvent.code == 4) {
                                if (statusEvent.message.contains("unsupported", ignoreCase = true)) {
                                    throw BluetoothFileServiceException.V2NotSupported()
                                }
                                throw mapDeviceError(statusEvent.message)
                            }
                        }
                        is BluetoothStatusEvent.V2 -> when (val packet = statusEvent.packet) {
                            is BluetoothFileV2StatusPacket.Caps -> {
                                // Capabilities that arrive during the stream are only logged; the
                                // transfer keeps the parameters sent in the start command.
                                val caps = packet.capabilities
                                logCommand(
                                    "CAPS_V2 major=${caps.majorVersion} minor=${caps.minorVersion} " +
                                        "flags=0x${caps.flags.toString(16).padStart(2, '0')} " +
                                        "maxChunk=${caps.maxChunkSize} maxWindow=${caps.maxWindowSize}",
                                    traceContext,
                                )
                            }
                            is BluetoothFileV2StatusPacket.Meta -> {
                                val meta = packet.meta
                                // A new META resets the chunk count and the END state, so a second
                                // META starts counting from zero under its own session.
                                sessionId = meta.sessionId
                                receivedChunkCount = 0L
                                endReceived = false
                                endTotalChunks = null
                                // Converted to Int because buffer sizes are Int; zero or less is
                                // rejected below as an empty file.
                                val fileSize = toIntOrThrow(meta.fileSize, "file size")
                                expectedFileSize = fileSize
                                expectedCrc32 = meta.fileCrc32
                                if (fileSize <= 0) {
                                    throw BluetoothFileServiceException.InvalidPayload(
                                        "Bluetooth V2 download reported empty file"
                                    )
                                }
                                // The accepted offset may equal the file size but may not exceed
                                // it.
                                if (meta.acceptedOffset > meta.fileSize) {
                                    throw BluetoothFileServiceException.V2ProtocolError(
                                        0,
                                        "accepted offset exceeds file size"
                                    )
                                }
                                if (meta.chunkSize <= 0 || meta.windowSize <= 0) {
                                    throw BluetoothFileServiceException.V2ProtocolError(
                                        0,
                                        "invalid v2 meta transfer parameters"
                                    )
                                }
                                // The buffer is rebuilt from whatever prefix
                                // resolveAcceptedResumeBytes returns, and that prefix replaces the
                                // committed bytes, so bytes past the accepted point are dropped
                                // before new chunks append.
                                val acceptedBytes = resolveAcceptedResumeBytes(attemptState.committedBytes, meta)
                                attemptState.committedBytes = acceptedBytes
                                val restarted = ByteArrayOutputStream()
                                if (acceptedBytes.isNotEmpty()) {
                                    restarted.write(acceptedBytes)
                                }
                                received = restarted
                                logCommand(
                                    "META_V2 session=${meta.sessionId} chunk=${meta.chunkSize} " +
                                        "window=${meta.windowSize} fileSize=${meta.fileSize} " +
                                        "fileCrc32=0x${toHex8(meta.fileCrc32)} " +
                                        "acceptedOffset=${meta.acceptedOffset} " +
                                        "acceptedPrefixCrc32=0x${toHex8(meta.acceptedPrefixCrc32)} " +
                                        "flags=0x${meta.flags.toString(16).padStart(2, '0')} " +
                                        "prefixCrcPresent=${meta.hasAcceptedPrefixCrc32}",
                                    traceContext,
                                )
                                // Set before replay, so from here on each wait uses the per-event
                                // timeout instead of the META deadline.
                                metaReceived = true
                                // Reports the resumed share at once; for example 2500 accepted
                                // bytes of a 10000-byte file gives 0.25.
                                emitDownloadProgressIfNeeded(
                                    (received.size().toDouble() / fileSize).coerceIn(0.0, 1.0),
                                    progressState,
                                    onProgress,
                                )
                                val completed = replayBufferedFrames()
                                if (completed != null) {
                                    return completed
                                }
                            }
                            is BluetoothFileV2StatusPacket.End -> {
                                val end = packet.end
                                val activeSessionId = sessionId
                                // END_V2 must match the active session and must agree with the
                                // size and CRC from META when those are known.
                                if (activeSessionId != null && end.sessionId != activeSessionId) {
                                    throw BluetoothFileServiceException.V2SessionMismatch(
                                        activeSessionId,
                                        end.sessionId,
                                    )
                                }
                                val endFileSize = toIntOrThrow(end.fileSize, "end file size")
                                val knownFileSize = expectedFileSize
                                if (knownFileSize != null && knownFileSize != endFileSize) {
                                    throw BluetoothFileServiceException.V2ProtocolError(
                                        0,
                                        "end file size mismatch"
                                    )
                                }
                                val knownCrc32 = expectedCrc32
                                if (knownCrc32 != null && knownCrc32 != end.fileCrc32) {
                                    throw BluetoothFileServiceException.V2ProtocolError(
                                        0,
                                        "end file checksum mismatch"
                                    )
                                }
                                // END values replace the expected ones; the checks above guarantee
                                // they equal any values META already set.
                                endReceived = true
                                endTotalChunks = end.totalChunks
                                expectedFileSize = endFileSize
                                expectedCrc32 = end.fileCrc32
                                logCommand(
                                    "END_V2 session=${end.sessionId} totalChunks=${end.totalChunks} " +
                                        "fileSize=${end.fileSize} fileCrc32=0x${toHex8(end.fileCrc32)}",
                                    traceContext,
                                )
                                // If every byte arrived before END_V2, the download finishes here
                                // instead of on the next data frame.
                                if (shouldFinishV2Download(received.size(), expectedFileSize, endReceived)) {
                                    return finalizeV2DownloadedBytes(
                                        received.toByteArray(),
                                        expectedFileSize,
                                        expectedCrc32,
                                        endTotalChunks,
                                        receivedChunkCount,
                                        progressState,
                                        onProgress,
                                    )
                                }
                            }
                            is BluetoothFileV2StatusPacket.Error -> throw mapV2DownloadError(packet.error)
                            is BluetoothFileV2StatusPacket.Done -> logCommand(
                                "DONE_V2 session=${packet.sessionId} result=${packet.result}",
                                traceContext,
                            )
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Cancellation leaves the attempt state as it was, but every other failure, timeouts
            // included, stores the whole current buffer as the committed prefix for the next
            // attempt.
            if (throwable !is CancellationException) {
                attemptState.committedBytes = received.toByteArray()
            }
            throw throwable
        } finally {
            // Runs on success, failure and cancellation alike, so the next attempt starts by
            // installing fresh channels.
            clearDownloadStreamChannel(streamChannel)
            clearStatusChannel(statusChannel)
        }
    }
}
