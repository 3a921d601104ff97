/*
 * Turns callback-driven Android GATT operations (MTU request, characteristic read and write,
 * enabling notifications) into suspend functions. Each operation stores its continuation, and
 * usually its target UUID, in a volatile slot before starting the platform call. If the call
 * refuses to start, it clears that slot itself and fails the coroutine. failPendingIo fails every
 * stored continuation with one error and closes the control-status and download-stream channels.
 * mapDeviceError turns device error text into typed exceptions.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class BluetoothFileService {
    /**
     * Looked up by enableNotification to find the descriptor; reading it before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var cccdUuid: UUID
    /**
     * Passed to withTimeout in requestMtuBestEffort; when the value is zero or negative,
     * withTimeout fails at once and that request returns null.
     */
    private var v2MtuRequestTimeoutMillis: Long = 0L

    /**
     * Each pending slot holds at most one waiting coroutine, so starting a second operation of the
     * same kind replaces the one already stored.
     */
    @Volatile
    private var pendingConnectContinuation: CancellableContinuation<Unit>? = null

    /**
     * Set and cleared together with pendingReadContinuation so the stored continuation can be
     * matched to the characteristic it reads.
     */
    @Volatile
    private var pendingReadUuid: UUID? = null

    @Volatile
    private var pendingReadContinuation: CancellableContinuation<ByteArray>? = null

    @Volatile
    private var pendingWriteUuid: UUID? = null

    @Volatile
    private var pendingWriteContinuation: CancellableContinuation<Unit>? = null

    @Volatile
    private var pendingDescriptorUuid: UUID? = null

    @Volatile
    private var pendingDescriptorContinuation: CancellableContinuation<Unit>? = null

    @Volatile
    internal var pendingMtuContinuation: CancellableContinuation<Int>? = null

    /**
     * While this is null, sendCancelDownloadCommand throws CharacteristicNotFound instead of
     * writing.
     */
    @Volatile
    private var commandCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var controlStatusChannel: Channel<BluetoothStatusEvent>? = null

    @Volatile
    private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null

    /**
     * Compared against the target in requestMtuBestEffort; a value that already meets the target
     * skips the request.
     */
    @Volatile
    private var negotiatedMtu: Int = 0

    /**
     * Acts as a guard so only one download stream exists at a time; the channel is unlimited, so
     * sends never suspend while it is open.
     */
    private fun installDownloadStreamChannel(): Channel<DownloadStreamEvent> {
        if (downloadStreamChannel != null) {
            throw BluetoothFileServiceException.AlreadyRunning()
        }
        return Channel<DownloadStreamEvent>(Channel.UNLIMITED).also { channel ->
            downloadStreamChannel = channel
        }
    }

    /**
     * The identity check keeps a stale channel from clearing a newer one installed later, while
     * the passed channel is always closed.
     */
    private fun clearDownloadStreamChannel(channel: Channel<DownloadStreamEvent>) {
        if (downloadStreamChannel === channel) {
            downloadStreamChannel = null
        }
        channel.close()
    }

    // Best effort: returns null when the MTU request fails to start, fails or times out.
    private suspend fun requestMtuBestEffort(targetMtu: Int, traceContext: BluetoothDeviceTraceContext): Int? {
        ensureConnectPermissionOrThrow()
        val gatt = requireActiveGatt()
        // Example: current 247 and target 185 returns 247 without any request or log.
        if (negotiatedMtu >= targetMtu) {
            return negotiatedMtu
        }

        logCommand("request mtu begin current=$negotiatedMtu target=$targetMtu", traceContext)

        // runCatching turns a start failure or a withTimeout expiry into null, with the reason
        // logged.
        return runCatching {
            withTimeout(v2MtuRequestTimeoutMillis) {
                suspendCancellableCoroutine<Int> { continuation ->
                    pendingMtuContinuation = continuation

                    val started = gatt.requestMtu(targetMtu)
                    if (!started) {
                        // The identity check clears the slot only if it still holds this request.
                        if (pendingMtuContinuation === continuation) {
                            pendingMtuContinuation = null
                        }
                        continuation.resumeWithException(
                            BluetoothFileServiceException.ConnectionFailed(
                                "Bluetooth MTU request failed to start"
                            )
                        )
                        return@suspendCancellableCoroutine
                    }

                    // Registered only after the request started; when withTimeout cancels the
                    // wait, this frees the slot.
                    continuation.invokeOnCancellation {
                        if (pendingMtuContinuation === continuation) {
                            pendingMtuContinuation = null
                        }
                    }
                }
            }
        }.onSuccess { actualMtu ->
            logCommand("request mtu completed mtu=$actualMtu", traceContext)
        }.onFailure { error ->
            logCommand(
                "request mtu skipped reason=${error.message ?: error.javaClass.simpleName}",
                traceContext
            )
        }.getOrNull()
    }

    /**
     * Suspends until the read continuation is resumed with the value, the coroutine is cancelled,
     * or failPendingIo fails it; there is no timeout here.
     */
    internal suspend fun readCharacteristic(
        characteristic: BluetoothGattCharacteristic
    ): ByteArray {
        ensureConnectPermissionOrThrow()
        val gatt = requireActiveGatt()
        logCommand("start characteristic read uuid=${characteristic.uuid}")
        return suspendCancellableCoroutine { continuation ->
            pendingReadUuid = characteristic.uuid
            pendingReadContinuation = continuation
            val started = gatt.readCharacteristic(characteristic)
            if (!started) {
                if (pendingReadContinuation === continuation) {
                    pendingReadContinuation = null
                    pendingReadUuid = null
                }
                continuation.resumeWithException(
                    BluetoothFileServiceException.ConnectionFailed(
                        "Failed to start bluetooth read"
                    )
                )
            }
        }
    }

    private suspend fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        payload: ByteArray
    ) {
        ensureConnectPermissionOrThrow()
        val gatt = requireActiveGatt()
        logCommand("start characteristic write uuid=${characteristic.uuid} bytes=${payload.size}")
        suspendCancellableCoroutine<Unit> { continuation ->
            pendingWriteUuid = characteristic.uuid
            pendingWriteContinuation = continuation
            // On API 33 and up, the overload that takes the payload returns a status code. Older
            // versions store the payload on the characteristic and use the boolean overload.
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(
                    characteristic,
                    payload,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    // WRITE_TYPE_DEFAULT is a write with response, so completion waits for the
                    // remote acknowledgment.
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    characteristic.value = payload
                    gatt.writeCharacteristic(characteristic)
                }
            }
            if (!started) {
                if (pendingWriteContinuation === continuation) {
                    pendingWriteContinuation = null
                    pendingWriteUuid = null
                }
                continuation.resumeWithException(
                    BluetoothFileServiceException.ConnectionFailed(
                        "Failed to start bluetooth write"
                    )
                )
            }
        }
    }

    // Layout: command byte 4, file name length, file name bytes.
    private fun buildDownloadCompletedCommandPayload(fileNameBytes: ByteArray): ByteArray {
        // Example: a 3-byte name gives a 5-byte payload [4, 3, n0, n1, n2]; the length is stored
        // in one byte through toByte.
        val payload = ByteArray(fileNameBytes.size + 2)
        payload[0] = 4
        payload[1] = fileNameBytes.size.toByte()
        fileNameBytes.copyInto(payload, 2)
        return payload
    }

    /**
     * Sends the single command byte 5 through writeCharacteristic, so it returns only once that
     * write completes or fails.
     */
    internal suspend fun sendCancelDownloadCommand() {
        val characteristic = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth command characteristic is missing"
            )
        logCommand("STOP_DOWNLOAD begin")
        writeCharacteristic(characteristic, byteArrayOf(5))
    }

    private suspend fun enableNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // The CCCD is the descriptor the remote device reads to decide whether to push updates;
        // without it, setup fails before any slot is touched.
        val descriptor = characteristic.getDescriptor(cccdUuid)
            ?: throw BluetoothFileServiceException.NotifySetupFailed(
                "Bluetooth CCCD descriptor is missing"
            )
        logCommand("enable notification uuid=${characteristic.uuid}")
        suspendCancellableCoroutine<Unit> { continuation ->
            pendingDescriptorUuid = characteristic.uuid
            pendingDescriptorContinuation = continuation
            // Local registration must succeed as well. Because of &&, on API 33 and up the
            // descriptor is not written when it fails; on older versions the value is set but the
            // write is skipped.
            val localNotifyEnabled = gatt.setCharacteristicNotification(characteristic, true)
            // Notification is chosen when the characteristic advertises it; otherwise indication
            // is requested.
            val mode = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            val remoteEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                localNotifyEnabled &&
                    gatt.writeDescriptor(descriptor, mode) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    descriptor.value = mode
                    localNotifyEnabled && gatt.writeDescriptor(descriptor)
                }
            }

            // A failed local or remote step frees this slot and surfaces as NotifySetupFailed.
            if (!remoteEnabled) {
                if (pendingDescriptorContinuation === continuation) {
                    pendingDescriptorContinuation = null
                    pendingDescriptorUuid = null
                }
                continuation.resumeWithException(
                    BluetoothFileServiceException.NotifySetupFailed()
                )
            }
        }
    }

    /**
     * Each slot is cleared before its continuation is resumed, so every waiter gets this error
     * exactly once. The channels are closed with the same error, so their receivers see it as a
     * failure.
     */
    private fun failPendingIo(error: Exception) {
        logSession("fail pending io reason=${error.message ?: error.javaClass.simpleName}")
        pendingConnectContinuation?.let {
            pendingConnectContinuation = null
            it.resumeWithException(error)
        }
        pendingReadContinuation?.let {
            pendingReadContinuation = null
            pendingReadUuid = null
            it.resumeWithException(error)
        }
        pendingWriteContinuation?.let {
            pendingWriteContinuation = null
            pendingWriteUuid = null
            it.resumeWithException(error)
        }
        pendingDescriptorContinuation?.let {
            pendingDescriptorContinuation = null
            pendingDescriptorUuid = null
            it.resumeWithException(error)
        }
        pendingMtuContinuation?.let {
            pendingMtuContinuation = null
            it.resumeWithException(error)
        }
        controlStatusChannel?.close(error)
        controlStatusChannel = null
        downloadStreamChannel?.close(error)
        downloadStreamChannel = null
    }

    /**
     * Matching is case-insensitive, and the first matching phrase wins. For example, " File not
     * found " becomes RemoteFileNotFound carrying "File not found", and "file being written"
     * becomes RemoteFileLocked.
     */
    internal fun mapDeviceError(message: String): BluetoothFileServiceException {
        val normalized = message.trim()
        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotted I.
        val lower = normalized.lowercase(Locale.US)
        return when {
            // ifEmpty supplies a default text only when the message is blank after trimming.
            lower.contains("not found") -> BluetoothFileServiceException.RemoteFileNotFound(
                normalized.ifEmpty { "Bluetooth remote file not found" }
            )

            lower.contains("being written") -> BluetoothFileServiceException.RemoteFileLocked(
                normalized.ifEmpty { "Bluetooth remote file is being written" }
            )

            lower.contains("changed during send") -> BluetoothFileServiceException.RemoteFileChangedDuringSend(
                normalized.ifEmpty { "Bluetooth remote file changed during send" }
            )

            else -> BluetoothFileServiceException.DeviceError(
                normalized.ifEmpty { "Bluetooth operation failed on device" }
            )
        }
    }
}
