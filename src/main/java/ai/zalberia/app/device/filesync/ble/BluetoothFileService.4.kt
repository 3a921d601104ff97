/*
 * Holds the state of one BLE GATT connection to a file-sync device: its characteristics,
 * notification flags, negotiated MTU and download stream channel. disconnect either tears this
 * state down at once through performDisconnect or, while a download is streaming, first launches a
 * coroutine that asks the device to stop, waits a grace period and only then tears down.
 * performDisconnect clears every field, fails pending I/O, closes the GATT and refreshes
 * connection and availability state. waitUntilRemoteFileAccessReady polls readiness every 100 ms
 * until its deadline passes.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class BluetoothFileService(
    serviceScope: CoroutineScope,
    controlTimeoutMillis: Long,
    downloadCancelBeforeDisconnectGraceMillis: Long,
) {
    private val serviceScope = serviceScope
    private val scanLock = Any()

    @Volatile private var activeGatt: BluetoothGatt? = null

    @Volatile private var pendingConnectDevice: BluetoothFileVisibleDevice? = null

    @Volatile private var manualDisconnectRequested = false

    @Volatile private var commandCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var fileListCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var dataCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var statusCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var deviceStateCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var deviceSettingsCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile private var remoteFileSessionPrepared: Boolean = false

    @Volatile private var statusNotifyEnabled = false

    @Volatile private var dataNotifyEnabled = false

    /**
     * 23 bytes is the default BLE ATT MTU, used until a larger one is negotiated and restored on
     * every disconnect.
     */
    @Volatile private var negotiatedMtu = 23

    @Volatile private var sessionPrepareJob: Job? = null

    private val controlTimeoutMillis: Long = controlTimeoutMillis

    private val downloadCancelBeforeDisconnectGraceMillis: Long = downloadCancelBeforeDisconnectGraceMillis

    @Volatile private var disconnectAfterCancelJob: Job? = null

    /**
     * Stays true while a cancel-then-disconnect job is in flight, so a repeated disconnect call
     * with stopActiveDownload does not launch a second job. The job's finally block and
     * performDisconnect both clear it.
     */
    @Volatile private var pendingDisconnectAfterCancellingDownload: Boolean = false

    /**
     * Address of the link being torn down, recorded with its start time by performDisconnect. Both
     * are cleared to null and 0 when the GATT is absent or its address is blank.
     */
    @Volatile private var disconnectAwaitAddress: String? = null

    @Volatile private var disconnectAwaitStartedAtMillis: Long = 0L

    @Volatile private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null

    fun disconnect(
        reason: String,
        traceContext: BluetoothDeviceTraceContext? = null,
        stopActiveDownload: Boolean = false,
        manualRequest: Boolean = false,
    ) {
        val resolvedTraceContext = resolveTraceContext(traceContext)
        if (manualRequest) {
            // This method only ever sets the flag, and performDisconnect leaves it as it is.
            manualDisconnectRequested = true
        }
        stopScan(traceContext = resolvedTraceContext)
        // The deferred path needs an open stream, a GATT and a command characteristic to send the
        // stop. Without all of them, teardown happens at once.
        if (stopActiveDownload &&
            !pendingDisconnectAfterCancellingDownload &&
            downloadStreamChannel != null &&
            activeGatt != null &&
            commandCharacteristic != null
        ) {
            // Ask the device to stop the running download first and disconnect after a grace period.
            pendingDisconnectAfterCancellingDownload = true
            // Any leftover job is cancelled so that only one deferred disconnect can run.
            disconnectAfterCancelJob?.cancel()
            disconnectAfterCancelJob =
                serviceScope.launch {
                    try {
                        logCommand("stop download before disconnect", resolvedTraceContext)
                        // The stop request is capped at 750 ms: a timeout of 2000 gives 750, and
                        // 500 gives 500. If it times out, the result is null and the grace delay
                        // still runs.
                        withTimeoutOrNull(minOf(controlTimeoutMillis, 750L)) {
                            cancelDownloadStream()
                        }
                        delay(downloadCancelBeforeDisconnectGraceMillis)
                    } catch (error: Throwable) {
                        logCommand(
                            "stop download before disconnect failed error=${error.message ?: error.javaClass.simpleName}",
                            resolvedTraceContext,
                        )
                    } finally {
                        // The finally block runs on error, timeout or cancellation, so a launched
                        // job always ends in teardown. The job reference is nulled before the
                        // call, so performDisconnect does not cancel the job that is running it.
                        pendingDisconnectAfterCancellingDownload = false
                        disconnectAfterCancelJob = null
                        performDisconnect(reason = reason, traceContext = resolvedTraceContext)
                    }
                }
            return
        }
        performDisconnect(reason = reason, traceContext = resolvedTraceContext)
    }

    private fun performDisconnect(
        reason: String,
        traceContext: BluetoothDeviceTraceContext,
    ) {
        disconnectAfterCancelJob?.cancel()
        disconnectAfterCancelJob = null
        pendingDisconnectAfterCancellingDownload = false
        sessionPrepareJob?.cancel()
        sessionPrepareJob = null
        // The GATT is captured before the field is cleared, so it can still be disconnected and
        // closed after the shared state is reset.
        val gatt = activeGatt
        val disconnectingAddress = gatt?.device?.address?.takeIf { it.isNotBlank() }
        if (disconnectingAddress != null) {
            disconnectAwaitAddress = disconnectingAddress
            disconnectAwaitStartedAtMillis = System.currentTimeMillis()
        } else {
            disconnectAwaitAddress = null
            disconnectAwaitStartedAtMillis = 0L
        }
        activeGatt = null
        pendingConnectDevice = null
        statusNotifyEnabled = false
        dataNotifyEnabled = false
        remoteFileSessionPrepared = false
        negotiatedMtu = 23
        commandCharacteristic = null
        fileListCharacteristic = null
        dataCharacteristic = null
        statusCharacteristic = null
        deviceStateCharacteristic = null
        deviceSettingsCharacteristic = null
        logCommand("disconnect reason=$reason", traceContext)
        failPendingIo(BluetoothFileServiceException.Disconnected())
        // Each call is wrapped on its own, so a throwing disconnect still lets close and the state
        // refreshes run.
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        updateConnectedDeviceState(null)
        // The connection state is recomputed under scanLock because scan changes also update it.
        synchronized(scanLock) {
            refreshConnectionStateAfterScanChangeLocked()
        }
        refreshAvailability()
        clearTraceContextIfMatches(traceContext)
    }

    suspend fun waitUntilRemoteFileAccessReady(
        timeoutMillis: Long,
        traceContext: BluetoothDeviceTraceContext? = null,
    ): Boolean {
        bindTraceContext(traceContext)
        val deadline = System.currentTimeMillis() + timeoutMillis
        // Poll until the remote file session is usable or the deadline passes.
        while (System.currentTimeMillis() < deadline) {
            if (isRemoteFileAccessReady()) {
                logCommand("remote file access ready", traceContext)
                return true
            }
            delay(100)
        }
        // One last check after the loop covers a zero or negative timeout, where the loop body
        // never runs and the current readiness is returned.
        val ready = isRemoteFileAccessReady()
        logCommand("remote file access ready=$ready after wait timeoutMillis=$timeoutMillis", traceContext)
        return ready
    }
}
