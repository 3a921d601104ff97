/*
 * Sends file commands to a connected Bluetooth peer over GATT and downloads files with retries.
 * downloadFile runs attempts in a loop, reconnecting before each retry and starting each new
 * attempt from the bytes the failed one committed. When it gives up, it keeps those bytes as a
 * recovery seed that takeFailedDownloadRecoverySeed hands out once. notifyDownloadCompleted writes
 * one command, then waits on a status channel for the acknowledgement within deleteTimeoutMillis.
 * The volatile fields are shared across calls.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.StateFlow

class BluetoothFileService(
    private val context: Context,
    private val connectedDevice: StateFlow<BluetoothFileVisibleDevice?>,
    private val deleteTimeoutMillis: Long,
    private val v2RetryDelayMillis: Long,
    private val maxV2DownloadAttempts: Int,
) {
    /**
     * While this is null, notifyDownloadCompleted throws CharacteristicNotFound before anything is
     * written.
     */
    @Volatile
    private var commandCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Cleared when downloadFile starts and when it succeeds, replaced after each failed attempt
     * that committed bytes, and consumed by takeFailedDownloadRecoverySeed.
     */
    @Volatile
    private var lastFailedDownloadRecoverySeed: BluetoothFileDownloadRecoverySeed? = null

    /**
     * Acknowledgements arrive through this characteristic, so it must be present before
     * notifications are enabled on it.
     */
    @Volatile
    private var statusCharacteristic: BluetoothGattCharacteristic? = null

    suspend fun notifyDownloadCompleted(fileName: String, traceContext: BluetoothDeviceTraceContext?) {
        bindTraceContext(traceContext)
        require(isSafeRemoteFileName(fileName)) { "Invalid remote file name" }
        val fileNameBytes = fileName.toByteArray(Charsets.UTF_8)
        // The limit is in UTF-8 bytes, not characters: a name of 100 three-byte characters is 300
        // bytes and is rejected.
        require(fileNameBytes.isNotEmpty() && fileNameBytes.size <= 255) { "Invalid remote file name" }
        val gatt = requireActiveGatt()
        val commandCharacteristic = this.commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val statusCharacteristic = this.statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")
        // An overlapping operation is rejected with AlreadyRunning instead of sharing the status
        // channel.
        if (isOperationInFlight()) {
            throw BluetoothFileServiceException.AlreadyRunning()
        }
        // Notifications and the channel are set up before the write, so an acknowledgement that
        // arrives right after the write is not missed.
        ensureStatusNotification(gatt, statusCharacteristic)
        val channel = installStatusChannel()
        try {
            logCommand("DOWNLOAD_COMPLETED begin file=$fileName", traceContext)
            writeCharacteristic(
                commandCharacteristic,
                buildDownloadCompletedCommandPayload(fileNameBytes),
            )
            // Unrelated events are skipped. Status 0x00 returns, and any other status becomes
            // DeleteFailed carrying that code. A disconnect throws. With no acknowledgement in
            // time, withTimeout throws its timeout cancellation.
            withTimeout(deleteTimeoutMillis) {
                while (true) {
                    when (val event = channel.receive()) {
                        is BluetoothStatusEvent.DownloadCompleted -> {
                            if (event.status == 0x00) {
                                logCommand("DOWNLOAD_COMPLETED success file=$fileName", traceContext)
                                return@withTimeout
                            }
                            throw BluetoothFileServiceException.DeleteFailed(fileName, event.status)
                        }
                        BluetoothStatusEvent.Disconnected -> {
                            throw BluetoothFileServiceException.Disconnected("Bluetooth link disconnected before DOWNLOAD_COMPLETED was acknowledged")
                        }
                        else -> Unit
                    }
                }
            }
        } catch (error: Throwable) {
            throw error
        } finally {
            // The channel is removed on success, failure and timeout alike.
            clearStatusChannel(channel)
        }
    }

    /**
     * Deleting is the same command as notifyDownloadCompleted, so a nonzero acknowledgement
     * surfaces as DeleteFailed.
     */
    suspend fun deleteFile(fileName: String, traceContext: BluetoothDeviceTraceContext? = null) {
        notifyDownloadCompleted(fileName = fileName, traceContext = traceContext)
    }

    suspend fun downloadFile(
        fileName: String,
        traceContext: BluetoothDeviceTraceContext? = null,
        resumeSeed: BluetoothFileDownloadRecoverySeed? = null,
        onProgress: (suspend (Double) -> Unit)? = null,
    ): ByteArray {
        bindTraceContext(traceContext)
        require(isSafeRemoteFileName(fileName)) { "Invalid remote file name" }
        val device = connectedDevice.value
            ?: throw BluetoothFileServiceException.Disconnected("Bluetooth download requires an active device connection")
        // Drops any seed left from an earlier call so it cannot be mistaken for this download's
        // progress.
        lastFailedDownloadRecoverySeed = null
        var resumeBytes = resolveInitialRecoverySeed(fileName, resumeSeed, traceContext)
        // Zero progress is reported only for a fresh start, so a resumed download does not jump
        // back to zero.
        if (resumeBytes.isEmpty()) {
            onProgress?.invoke(0.0)
        }
        var attempt = 1
        while (true) {
            val attemptState = V2DownloadAttemptState(initialBytes = resumeBytes)
            try {
                if (attempt > 1) {
                    // Retries reconnect to the device captured when the call began, not the
                    // current value of connectedDevice.
                    reconnectForV2DownloadRetry(device, traceContext)
                }
                logCommand(
                    "download v2 begin file=$fileName attempt=$attempt/$maxV2DownloadAttempts resumeBytes=${resumeBytes.size}",
                    traceContext,
                )
                val result = performV2DownloadAttempt(
                    fileName = fileName,
                    state = attemptState,
                    traceContext = traceContext,
                    onProgress = onProgress,
                )
                lastFailedDownloadRecoverySeed = null
                return result
            } catch (error: Throwable) {
                // Cancellation propagates at once, with no retry, and leaves the seed as cleared
                // on entry or set by an earlier failed attempt.
                if (error is CancellationException) {
                    throw error
                }
                // With maxV2DownloadAttempts = 3, attempts 1 and 2 may retry if the error
                // qualifies, and attempt 3 always rethrows. A limit of 1 never retries.
                val shouldRetry = attempt < maxV2DownloadAttempts && shouldRetryV2Download(error)
                logCommand(
                    "download v2 attempt failed file=$fileName attempt=$attempt/$maxV2DownloadAttempts " +
                        "retry=$shouldRetry resumeBytes=${attemptState.committedBytes.size} error=${error.message ?: error.javaClass.simpleName}",
                    traceContext,
                )
                // Set on every failed attempt, so the seed always reflects the latest committed
                // progress. An attempt that committed nothing sets it to null.
                lastFailedDownloadRecoverySeed = attemptState.committedBytes
                    .takeIf { it.isNotEmpty() }
                    ?.let { committedBytes ->
                        BluetoothFileDownloadRecoverySeed(
                            fileName = fileName,
                            committedBytes = committedBytes.copyOf(),
                        )
                    }
                if (!shouldRetry) {
                    throw error
                }
                // The next attempt resumes from these committed bytes after waiting
                // v2RetryDelayMillis.
                resumeBytes = attemptState.committedBytes
                delay(v2RetryDelayMillis)
                attempt += 1
            }
        }
    }

    /**
     * A seed is returned only for a matching file name, and taking it clears it. A mismatched name
     * returns null and leaves the seed in place.
     */
    fun takeFailedDownloadRecoverySeed(fileName: String): BluetoothFileDownloadRecoverySeed? {
        val seed = lastFailedDownloadRecoverySeed ?: return null
        if (seed.fileName != fileName) {
            return null
        }
        lastFailedDownloadRecoverySeed = null
        return seed
    }

}
