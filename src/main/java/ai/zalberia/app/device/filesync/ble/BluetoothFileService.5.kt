/*
 * Runs a remote file listing over Bluetooth GATT. It writes a one-byte command to the command
 * characteristic, then polls the file-list characteristic until it returns bytes or the attempt
 * limit is reached. After that it listens on a status channel for a bounded grace period to pick
 * up list metadata or a device error. The command and file-list characteristic fields must be set
 * before listing, and the status channel is installed before the command is written.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

@SuppressLint("MissingPermission")
class BluetoothFileService(
    context: Context,
) {
    /**
     * Only the application context is kept, so the service does not hold on to a shorter-lived
     * context that was passed in.
     */
    private val context = context.applicationContext
    internal val initialControlReadDelayMillis = ProtocolConstants.INITIAL_CONTROL_READ_DELAY_MILLIS
    private val fileListMetaGraceMillis = ProtocolConstants.FILE_LIST_META_GRACE_MILLIS
    private val retryFileListReadDelayMillis = ProtocolConstants.RETRY_FILE_LIST_READ_DELAY_MILLIS
    private val maxFileListReadAttempts = ProtocolConstants.MAX_FILE_LIST_READ_ATTEMPTS

    /**
     * The characteristic references are volatile because they may be assigned on a different
     * thread from the coroutine that reads them.
     */
    @Volatile
    private var commandCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var fileListCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var statusCharacteristic: BluetoothGattCharacteristic? = null

    /** LIST_FILES + 读 file list 特征，返回原始文本与解析后的文件项 */
    suspend fun listFiles(
        traceContext: BluetoothDeviceTraceContext? = null,
    ): BluetoothRemoteFileListResult {
        bindTraceContext(traceContext)
        val gatt = requireActiveGatt()
        val command = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val fileList = fileListCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth file list characteristic is missing")
        val status = statusCharacteristic
        // This check runs after the characteristic lookups, so a missing characteristic is
        // reported before an AlreadyRunning error.
        if (isOperationInFlight()) {
            throw BluetoothFileServiceException.AlreadyRunning()
        }

        val traceCtx = traceContext
        // The status characteristic is optional; without it no notification is enabled, but
        // listing still goes ahead.
        status?.let { ensureStatusNotification(gatt, it) }
        val statusChannel = installStatusChannel()
        try {
            logCommand("LIST_FILES begin", traceCtx)
            writeCharacteristic(command, byteArrayOf(3))

            var payload = ByteArray(0)
            var readAttempts = 0
            // For example, with a limit of 3 the first read waits the initial delay and any later
            // read waits the retry delay. The loop stops at the first non-empty read; if every
            // read is empty, the payload stays empty and readAttempts equals the limit.
            while (readAttempts < maxFileListReadAttempts) {
                delay(if (readAttempts == 0) initialControlReadDelayMillis else retryFileListReadDelayMillis)
                payload = readCharacteristic(fileList)
                readAttempts += 1
                logCommand("LIST_FILES read attempt=$readAttempts bytes=${payload.size}", traceCtx)
                if (payload.isNotEmpty()) {
                    break
                }
            }

            val graceDeadline = System.currentTimeMillis() + fileListMetaGraceMillis
            var meta: BluetoothFileListMeta? = null
            // The remaining time is recomputed on each pass and forced to at least 1 ms so the
            // final wait is never zero or negative. A timeout ends the wait early, and a later
            // ListMeta overwrites an earlier one.
            while (System.currentTimeMillis() < graceDeadline) {
                val remainingGraceMillis = graceDeadline - System.currentTimeMillis()
                val update = withTimeoutOrNull(remainingGraceMillis.coerceAtLeast(1L)) {
                    statusChannel.listFilesUpdate()
                }
                if (update == null) {
                    break
                }
                when (update) {
                    is BluetoothStatusEvent.Status -> {
                        // A status with code 4 aborts the whole listing, even when a payload was
                        // already read; the finally block still clears the channel.
                        if (update.code == 4) {
                            throw mapDeviceError(update.message)
                        }
                        // Only code-3 messages that parse as ListMeta are kept. Other messages and
                        // Progress or V2 events are ignored but do not end the wait.
                        if (update.code == 3) {
                            val message = parseStatusMessage(update.message)
                            if (message is BluetoothStatusMessage.ListMeta) {
                                meta = message.meta
                                val listMeta = message.meta
                                logCommand(
                                    "LIST_FILES meta offset=${listMeta.offset} returned=${listMeta.returned} total=${listMeta.total} hasMore=${listMeta.hasMore}",
                                    traceCtx,
                                )
                            }
                        }
                    }
                    is BluetoothStatusEvent.Progress,
                    is BluetoothStatusEvent.V2 -> Unit
                }
            }

            val payloadForParse = String(payload, StandardCharsets.UTF_8)
            val files = BluetoothRemoteFile.parseList(payloadForParse)
            // A placeholder empty summary is dropped when real bytes or files arrived, so it is
            // never returned next to data. With an empty payload and no files it is kept.
            if (meta != null && meta.isPlaceholderEmptySummary() && (payload.isNotEmpty() || files.isNotEmpty())) {
                meta = null
            }
            return BluetoothRemoteFileListResult(
                payloadText = payloadForParse,
                files = files,
                payloadBytes = payload.size,
                meta = meta,
                readAttempts = readAttempts,
                fetchedAtMillis = System.currentTimeMillis(),
            ).also {
                logCommand(
                    "LIST_FILES completed payloadBytes=${it.payloadBytes} parsedCount=${it.files.size} readAttempts=${it.readAttempts} metaTotal=${it.meta?.total ?: -1} hasMore=${it.meta?.hasMore == true}",
                    traceCtx,
                )
            }
        } finally {
            // Runs on success, device error or cancellation, so the installed channel is always
            // released.
            clearStatusChannel(statusChannel)
        }
    }
}

/**
 * As a data class holding a ByteArray, equality compares the array by reference, not by content.
 */
internal data class FilePullResult(
    val bytes: ByteArray,
    val stats: BluetoothFilePullStats,
)

internal data class FileVerifyResult(
    val success: Boolean,
    val stats: BluetoothFilePullStats,
)

data class BluetoothFileDeleteResult(
    val success: Boolean,
    val status: TransferStatusViewData,
    val failureMessage: String? = null,
)
