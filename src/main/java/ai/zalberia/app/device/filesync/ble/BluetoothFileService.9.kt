/*
 * Prepares and tracks a Bluetooth LE file-sync session over a connected GATT. Once a GATT is
 * connected, a background coroutine requests a larger MTU on a best-effort basis and enables
 * notifications on the status and data characteristics, all under one timeout. On success it marks
 * the session prepared, publishes CONNECTED and resumes the caller waiting to connect. On failure
 * it passes the error to failPendingIo and disconnects. Each kind of pending operation is held in
 * a single nullable continuation or channel, so only one of each can be outstanding at a time.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * controlTimeoutMillis bounds the whole session preparation (MTU request plus both notification
 * enables), and v2PreferredMtu is the MTU that preparation asks for.
 */
class BluetoothFileService(
    private val context: Context,
    private val serviceScope: CoroutineScope,
    private val controlTimeoutMillis: Long,
    private val v2PreferredMtu: Int,
) {

    /**
     * Starts as DISCONNECTED and becomes CONNECTED only after preparation finishes for the GATT
     * that is still active.
     */
    private val _connectionState = MutableStateFlow(BluetoothFileConnectionState.DISCONNECTED)

    /**
     * Compared by identity after preparation, so results from a GATT that has since been replaced
     * are dropped without touching state.
     */
    @Volatile private var activeGatt: BluetoothGatt? = null
    @Volatile private var controlStatusChannel: Channel<BluetoothStatusEvent>? = null
    @Volatile private var dataCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set only after enabling succeeds, which lets ensureDataNotification skip the descriptor
     * write on later preparations.
     */
    @Volatile private var dataNotifyEnabled = false
    @Volatile private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null
    @Volatile private var pendingConnectContinuation: CancellableContinuation<Unit>? = null
    @Volatile private var pendingConnectDevice: BluetoothFileVisibleDevice? = null
    @Volatile private var pendingDescriptorContinuation: CancellableContinuation<Unit>? = null
    @Volatile internal var pendingMtuContinuation: CancellableContinuation<Int>? = null
    @Volatile private var pendingReadContinuation: CancellableContinuation<ByteArray>? = null
    @Volatile private var pendingWriteContinuation: CancellableContinuation<Unit>? = null
    /**
     * Set to true only when preparation succeeds and activeGatt is still the same GATT that was
     * prepared.
     */
    @Volatile private var remoteFileSessionPrepared = false
    @Volatile private var sessionPrepareJob: Job? = null
    @Volatile private var statusCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var statusNotifyEnabled = false
    /**
     * Starts at 23, the default ATT MTU in Bluetooth LE, and is returned by preparation whenever
     * the best-effort MTU request yields null.
     */
    @Volatile private var negotiatedMtu = 23

    private fun beginRemoteFileSessionPreparation(gatt: BluetoothGatt) {
        // Cancelling an earlier preparation sends it to its CancellationException branch, which
        // only logs and never disconnects.
        sessionPrepareJob?.cancel()
        // The variable is captured by the coroutine so its finally block can tell whether
        // sessionPrepareJob still refers to this launch.
        var currentJob: Job? = null
        currentJob = serviceScope.launch {
            val traceContext = resolveTraceContext(null)
            // The device is read once, at the start, so the connected-device update refers to the
            // device that was pending when preparation began.
            val visibleDevice = pendingConnectDevice
            try {
                try {
                    val negotiatedMtuValue = prepareRemoteFileSession(
                        gatt = gatt,
                        traceContext = traceContext,
                    )
                    // If another GATT became active while the preparation suspended, this result
                    // belongs to a stale connection and is dropped.
                    if (activeGatt !== gatt) {
                        return@launch
                    }
                    remoteFileSessionPrepared = true
                    _connectionState.value = BluetoothFileConnectionState.CONNECTED
                    updateConnectedDeviceState(visibleDevice)
                    logSession(
                        message =
                            "gatt session prepared" +
                                " mtu=$negotiatedMtuValue" +
                                " statusNotify=$statusNotifyEnabled" +
                                " dataNotify=$dataNotifyEnabled" +
                                " address=${gatt.device?.address.orEmpty()}",
                        traceContext = traceContext,
                    )
                    // The field is cleared before resume, so a continuation can never be resumed
                    // twice.
                    pendingConnectContinuation?.let { continuation ->
                        pendingConnectContinuation = null
                        continuation.resume(Unit)
                    }
                } catch (error: TimeoutCancellationException) {
                    if (activeGatt !== gatt) {
                        return@launch
                    }
                    val failure =
                        BluetoothFileServiceException.ConnectionFailed(
                            "Bluetooth session preparation timed out",
                        )
                    logSession(
                        message =
                            "gatt session preparation failed" +
                                " reason=${failure.message ?: failure.javaClass.simpleName}" +
                                " address=${gatt.device?.address.orEmpty()}",
                        traceContext = traceContext,
                    )
                    failPendingIo(failure)
                    disconnect(
                        reason = "session_prepare_failed",
                        traceContext = traceContext,
                        stopActiveDownload = false,
                        manualRequest = false,
                    )
                } catch (error: CancellationException) {
                    // A plain cancellation, for example from a newer preparation replacing this
                    // job, is only logged; the newer job owns the connection.
                    logSession(
                        message =
                            "gatt session preparation cancelled" +
                                " address=${gatt.device?.address.orEmpty()}",
                        traceContext = traceContext,
                    )
                } catch (error: Throwable) {
                    if (activeGatt !== gatt) {
                        return@launch
                    }
                    // Service exceptions such as CharacteristicNotFound keep their type. Any other
                    // error is wrapped as ConnectionFailed with its message, or its class name
                    // when the message is null.
                    val failure =
                        error as? BluetoothFileServiceException
                            ?: BluetoothFileServiceException.ConnectionFailed(
                                "Bluetooth session preparation failed " +
                                    "(${error.message ?: error.javaClass.simpleName})",
                            )
                    logSession(
                        message =
                            "gatt session preparation failed" +
                                " reason=${failure.message ?: failure.javaClass.simpleName}" +
                                " address=${gatt.device?.address.orEmpty()}",
                        traceContext = traceContext,
                    )
                    failPendingIo(failure)
                    disconnect(
                        reason = "session_prepare_failed",
                        traceContext = traceContext,
                        stopActiveDownload = false,
                        manualRequest = false,
                    )
                }
            } finally {
                // Only clear the reference if no newer preparation has replaced this job.
                if (sessionPrepareJob === currentJob) {
                    sessionPrepareJob = null
                }
            }
        }
        sessionPrepareJob = currentJob
    }

    /**
     * Both characteristics are checked before the timeout starts, so a missing one fails at once.
     * The timed block then runs in a fixed order: MTU request first, then status notifications,
     * then data notifications.
     */
    private suspend fun prepareRemoteFileSession(
        gatt: BluetoothGatt,
        traceContext: BluetoothDeviceTraceContext?,
    ): Int {
        val statusChar = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth status characteristic is missing",
            )
        val dataChar = dataCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound(
                "Bluetooth data characteristic is missing",
            )
        return withTimeout(controlTimeoutMillis) {
            val currentMtu = requestMtuBestEffort(
                targetMtu = v2PreferredMtu,
                traceContext = traceContext,
            ) ?: negotiatedMtu
            ensureStatusNotification(gatt, statusChar)
            ensureDataNotification(gatt, dataChar)
            currentMtu
        }
    }

    /**
     * Returns true if any control or download channel, or any read, write, descriptor or MTU
     * continuation, is outstanding.
     */
    private fun isOperationInFlight(): Boolean {
        return controlStatusChannel != null ||
            downloadStreamChannel != null ||
            pendingReadContinuation != null ||
            pendingWriteContinuation != null ||
            pendingDescriptorContinuation != null ||
            pendingMtuContinuation != null
    }

    private suspend fun ensureStatusNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // The flag is set only after enableNotification returns, so a failure leaves it false and
        // the next preparation tries again.
        if (statusNotifyEnabled) {
            return
        }
        enableNotification(gatt, characteristic)
        statusNotifyEnabled = true
    }

    private suspend fun ensureDataNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        if (dataNotifyEnabled) {
            return
        }
        enableNotification(gatt, characteristic)
        dataNotifyEnabled = true
    }

    /**
     * Only one status channel may exist at a time; a second install throws AlreadyRunning. The
     * channel is UNLIMITED, so sends never fail for lack of capacity.
     */
    private fun installStatusChannel(): Channel<BluetoothStatusEvent> {
        if (controlStatusChannel != null) {
            throw BluetoothFileServiceException.AlreadyRunning()
        }
        val channel = Channel<BluetoothStatusEvent>(Channel.UNLIMITED)
        controlStatusChannel = channel
        return channel
    }

    private fun clearStatusChannel(channel: Channel<BluetoothStatusEvent>) {
        // The identity check stops an older channel from clearing a newer one; the given channel
        // is always closed either way.
        if (controlStatusChannel === channel) {
            controlStatusChannel = null
        }
        channel.close()
    }

}
