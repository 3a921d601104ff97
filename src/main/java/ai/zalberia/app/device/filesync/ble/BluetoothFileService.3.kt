/*
 * Runs Bluetooth LE scanning for devices that advertise a given service UUID and opens a GATT
 * connection to one of them, publishing scan results and connection state through StateFlows. Scan
 * requests are reference-counted per trace ID under scanLock, so several callers share one
 * hardware scan and only the last one to stop ends it. Fresh cached results and a cooldown after
 * failures can both make startScan return without scanning. connect stops scanning, tears down any
 * earlier link, then suspends until the stored continuation is resumed or the coroutine is
 * cancelled.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Fields are marked Volatile because scan callbacks and coroutine cancellation handlers touch them
 * from threads other than the caller's, while compound updates to scan state are also guarded by
 * scanLock.
 */
@Suppress("MissingPermission")
class BluetoothFileService(
    context: Context,
) {
    @Volatile
    private var activeGatt: BluetoothGatt? = null

    @Volatile
    private var activeTraceContext: BluetoothDeviceTraceContext? = null

    @Volatile
    private var bluetoothLeScanner: BluetoothLeScanner? = null

    @Volatile
    private var disconnectAfterCancelJob: Job? = null

    @Volatile
    private var manualDisconnectRequested: Boolean = false

    /**
     * Holds the suspended connect call until it is resumed elsewhere; connect's cancellation
     * handler clears it only while it still points at its own continuation.
     */
    @Volatile
    private var pendingConnectContinuation: CancellableContinuation<Unit>? = null

    @Volatile
    private var pendingConnectDevice: BluetoothFileVisibleDevice? = null

    @Volatile
    private var pendingDisconnectAfterCancellingDownload: Boolean = false

    @Volatile
    private var remoteFileSessionPrepared: Boolean = false

    @Volatile
    private var scanBackoffUntilMillis: Long = 0L

    @Volatile
    private var scanCallback: ScanCallback? = null

    /**
     * Zero means no results have been recorded since the last hardware scan started, which
     * visibleDevicesSnapshot treats as having nothing to offer.
     */
    @Volatile
    private var visibleDevicesUpdatedAtMillis: Long = 0L

    private val bluetoothManager by lazy {
        context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }
    private val _connectionState = MutableStateFlow(BluetoothFileConnectionState.IDLE)
    private val _visibleDevices = MutableStateFlow<List<BluetoothFileVisibleDevice>>(emptyList())
    val connectionState: StateFlow<BluetoothFileConnectionState> = _connectionState.asStateFlow()
    val visibleDevices: StateFlow<List<BluetoothFileVisibleDevice>> = _visibleDevices.asStateFlow()
    val connectedDevice: StateFlow<BluetoothFileVisibleDevice?>
    val connectedDeviceName: StateFlow<String?>
    val availabilityNotice: StateFlow<BluetoothAvailabilityNotice>
    private val serviceUuid: UUID
    private val scanNamePrefix: String
    private val recentVisibleDevicesTtlMillis: Long
    private val scanRateLimitBackoffMillis: Long
    private val scanFailureBackoffMillis: Long
    /**
     * Guards scanRequesterCounts, the scanner and callback pair, the backoff deadline and merges
     * into the visible device list; every method ending in Locked expects the caller to hold it.
     */
    private val scanLock = Any()

    // Number of active scan requests per requester; the hardware scan runs while any remain.
    private val scanRequesterCounts = LinkedHashMap<String, Int>()

    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    fun refreshAvailabilityNotice() {
        refreshAvailability()
    }

    /**
     * A null argument leaves the current trace in place, so untraced calls keep logging under the
     * last known trace.
     */
    private fun bindTraceContext(traceContext: BluetoothDeviceTraceContext?) {
        if (traceContext != null) {
            activeTraceContext = traceContext
        }
    }

    private fun resolveTraceContext(traceContext: BluetoothDeviceTraceContext?): BluetoothDeviceTraceContext? =
        traceContext ?: activeTraceContext

    /**
     * Clears only when the IDs match, so finishing an older trace never drops a newer one that has
     * since been bound.
     */
    private fun clearTraceContextIfMatches(traceContext: BluetoothDeviceTraceContext?) {
        if (traceContext != null && activeTraceContext?.traceId == traceContext.traceId) {
            activeTraceContext = null
        }
    }

    private fun logSession(
        message: String,
        traceContext: BluetoothDeviceTraceContext? = null,
    ) {
        BluetoothDeviceLogger.session(message, resolveTraceContext(traceContext))
    }

    private fun logCommand(
        message: String,
        traceContext: BluetoothDeviceTraceContext? = null,
    ) {
        BluetoothDeviceLogger.command(message, resolveTraceContext(traceContext))
    }

    /**
     * Returns results only while they are younger than maxAgeMillis; for example, results updated
     * 3000 ms ago with a 5000 ms limit are returned, while results updated 6000 ms ago give an
     * empty list.
     */
    fun visibleDevicesSnapshot(maxAgeMillis: Long = recentVisibleDevicesTtlMillis): List<BluetoothFileVisibleDevice> {
        val updatedAt = visibleDevicesUpdatedAtMillis
        if (updatedAt <= 0L) {
            return emptyList()
        }
        return if (System.currentTimeMillis() - updatedAt <= maxAgeMillis) {
            _visibleDevices.value
        } else {
            emptyList()
        }
    }

    /**
     * Every call without a trace context shares this single key, so all anonymous requesters count
     * as one entry that can hold several requests.
     */
    private fun scanRequesterId(traceContext: BluetoothDeviceTraceContext?): String =
        traceContext?.traceId ?: "__anonymous_scan__"

    private fun incrementScanRequesterLocked(requesterId: String) {
        val nextCount = (scanRequesterCounts[requesterId] ?: 0) + 1
        scanRequesterCounts[requesterId] = nextCount
    }

    /**
     * Decrementing an unknown requester does nothing, and a count reaching zero removes the key so
     * that the sum and the map stay consistent.
     */
    private fun decrementScanRequesterLocked(requesterId: String) {
        val nextCount = (scanRequesterCounts[requesterId] ?: return) - 1
        if (nextCount <= 0) {
            scanRequesterCounts.remove(requesterId)
        } else {
            scanRequesterCounts[requesterId] = nextCount
        }
    }

    private fun activeScanRequesterCountLocked(): Int = scanRequesterCounts.values.sum()

    /**
     * The hardware scan is treated as running only while both the scanner and its callback are
     * stored; clearing them both is how any stop or failure is recorded.
     */
    private fun hasActiveHardwareScanLocked(): Boolean =
        bluetoothLeScanner != null && scanCallback != null

    private fun clearHardwareScanLocked() {
        scanCallback = null
        bluetoothLeScanner = null
    }

    /**
     * Leaves the state alone while a connection exists or is pending, so scan changes never
     * overwrite CONNECTING or later connection states.
     */
    private fun refreshConnectionStateAfterScanChangeLocked() {
        if (activeGatt == null && pendingConnectDevice == null && pendingConnectContinuation == null) {
            _connectionState.value = if (hasActiveHardwareScanLocked()) {
                BluetoothFileConnectionState.SCANNING
            } else {
                BluetoothFileConnectionState.IDLE
            }
        }
    }

    /**
     * Availability, permission and readiness checks run before the lock, so their exceptions reach
     * the caller before any scan bookkeeping changes.
     */
    fun startScan(traceContext: BluetoothDeviceTraceContext? = null) {
        bindTraceContext(traceContext)
        refreshAvailability()
        ensureScanPermissionOrThrow()
        ensureBluetoothReadyForScan()
        val requesterId = scanRequesterId(traceContext)
        val now = System.currentTimeMillis()
        synchronized(scanLock) {
            // Joining an existing scan only adds a request; no second hardware scan is started.
            if (hasActiveHardwareScanLocked()) {
                incrementScanRequesterLocked(requesterId)
                refreshConnectionStateAfterScanChangeLocked()
                logCommand(
                    message = "join active scan prefix=$scanNamePrefix requesterCount=${activeScanRequesterCountLocked()}",
                    traceContext = traceContext,
                )
                return
            }
            // Returning cached results does not register a requester, so a later stopScan for this
            // trace finds nothing to decrement.
            val recentDevices = visibleDevicesSnapshot()
            if (recentDevices.isNotEmpty()) {
                logCommand(
                    message = "reuse cached scan results age=${now - visibleDevicesUpdatedAtMillis}ms visibleCount=${recentDevices.size}",
                    traceContext = traceContext,
                )
                return
            }
            // The deadline is set by onScanFailed; until it passes, calls that reach this point
            // return quietly and do not throw.
            if (now < scanBackoffUntilMillis) {
                logCommand(
                    message = "scan start skipped cooldownRemaining=${scanBackoffUntilMillis - now}ms",
                    traceContext = traceContext,
                )
                return
            }
            val adapter = bluetoothAdapter
                ?: throw BluetoothFileServiceException.BluetoothUnavailable(
                    BluetoothAvailabilityNotice.UNSUPPORTED,
                    "Bluetooth adapter is unavailable",
                )
            val scanner = adapter.bluetoothLeScanner
                ?: throw BluetoothFileServiceException.BluetoothUnavailable(
                    BluetoothAvailabilityNotice.UNSUPPORTED,
                    "Bluetooth LE scanner is unavailable",
                )
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(serviceUuid))
                .build()
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // Result and failure callbacks may arrive on another thread, so they take scanLock
            // themselves before touching shared scan state.
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val device = result.device ?: return
                    val rawName = result.scanRecord?.deviceName ?: device.name.orEmpty()
                    val name = rawName.trim()
                    // Names are uppercased with Locale.US before the prefix check, so matching
                    // ignores case in the device name but only succeeds if scanNamePrefix is
                    // itself uppercase.
                    val normalizedName = name.uppercase(Locale.US)
                    if (normalizedName.isEmpty() || !normalizedName.startsWith(scanNamePrefix)) {
                        return
                    }
                    val scanDevice = BluetoothFileVisibleDevice(
                        name = name,
                        address = device.address.orEmpty(),
                        rssi = result.rssi,
                        bluetoothDevice = device,
                    )
                    synchronized(scanLock) {
                        // The new sighting replaces any entry with the same address and the list
                        // stays strongest first; with A at -60 and B at -70, a new B at -50 gives
                        // B(-50), A(-60).
                        val mergedDevices = (_visibleDevices.value
                            .filterNot { it.address == scanDevice.address } + scanDevice)
                            .sortedByDescending { it.rssi }
                        _visibleDevices.value = mergedDevices
                        visibleDevicesUpdatedAtMillis = System.currentTimeMillis()
                    }
                    logCommand(
                        message = "scan match name=${scanDevice.name} address=${scanDevice.address} rssi=${scanDevice.rssi}",
                        traceContext = traceContext,
                    )
                }

                override fun onScanFailed(errorCode: Int) {
                    synchronized(scanLock) {
                        // The requester counts are kept, so callers that still hold requests can
                        // resume once the backoff ends, and their stopScan calls still balance.
                        clearHardwareScanLocked()
                        // Error code 6: the app started scans too frequently.
                        scanBackoffUntilMillis = System.currentTimeMillis() + if (errorCode == 6) {
                            scanRateLimitBackoffMillis
                        } else {
                            scanFailureBackoffMillis
                        }
                        refreshConnectionStateAfterScanChangeLocked()
                    }
                    val requesterCount = synchronized(scanLock) {
                        activeScanRequesterCountLocked()
                    }
                    logSession(
                        message = "scan failed errorCode=$errorCode requesterCount=$requesterCount",
                        traceContext = traceContext,
                    )
                }
            }

            // The scanner and callback are stored and old results are cleared before startScan, so
            // the first result arrives into an empty list and is reported as a running scan.
            incrementScanRequesterLocked(requesterId)
            bluetoothLeScanner = scanner
            scanCallback = callback
            _visibleDevices.value = emptyList()
            visibleDevicesUpdatedAtMillis = 0L
            refreshConnectionStateAfterScanChangeLocked()
            logCommand(
                message = "start scan prefix=$scanNamePrefix requesterCount=${activeScanRequesterCountLocked()}",
                traceContext = traceContext,
            )
            try {
                scanner.startScan(listOf(filter), settings, callback)
            } catch (error: Throwable) {
                decrementScanRequesterLocked(requesterId)
                clearHardwareScanLocked()
                refreshConnectionStateAfterScanChangeLocked()
                throw error
            }
        }
    }

    /**
     * Passing no trace context clears all requesters and stops the scan at once; passing one
     * releases only that trace's request.
     */
    fun stopScan(traceContext: BluetoothDeviceTraceContext? = null) {
        synchronized(scanLock) {
            if (traceContext == null) {
                scanRequesterCounts.clear()
            } else {
                decrementScanRequesterLocked(scanRequesterId(traceContext))
                if (activeScanRequesterCountLocked() > 0) {
                    logCommand(
                        message = "retain active scan requesterCount=${activeScanRequesterCountLocked()}",
                        traceContext = traceContext,
                    )
                    return
                }
            }
            val callback = scanCallback
            val scanner = bluetoothLeScanner
            if (callback != null && scanner != null) {
                // Errors from the platform stop call are ignored, so the local state is always
                // cleared below.
                runCatching { scanner.stopScan(callback) }
                logCommand("stop scan", traceContext = traceContext)
            }
            clearHardwareScanLocked()
            refreshConnectionStateAfterScanChangeLocked()
        }
    }

    /**
     * The call returns once the stored continuation is resumed; if the coroutine is cancelled
     * first, the link is torn down.
     */
    suspend fun connect(
        device: BluetoothFileVisibleDevice,
        traceContext: BluetoothDeviceTraceContext? = null,
    ) {
        bindTraceContext(traceContext)
        ensureConnectPermissionOrThrow()
        // Stopping the scan releases this trace's scan request before the connection attempt
        // begins.
        stopScan(traceContext)
        // Any earlier link or pending attempt is shut down first so that activeGatt and the
        // pending fields belong only to this attempt.
        disconnect("connect_prepare", traceContext, false, false)
        manualDisconnectRequested = false
        pendingDisconnectAfterCancellingDownload = false
        disconnectAfterCancelJob?.cancel()
        disconnectAfterCancelJob = null
        remoteFileSessionPrepared = false
        // Binds the trace again after the teardown so that this trace is the active one for the
        // new attempt.
        bindTraceContext(traceContext)

        _connectionState.value = BluetoothFileConnectionState.CONNECTING
        // Set before the GATT connection opens so the pending-connection checks see this attempt
        // as soon as it begins.
        pendingConnectDevice = device
        logCommand(
            message = "connect begin name=${device.name} address=${device.address} rssi=${device.rssi}",
            traceContext = traceContext,
        )
        suspendCancellableCoroutine<Unit> { continuation ->
            pendingConnectContinuation = continuation
            activeGatt = connectGatt(device.bluetoothDevice)
            continuation.invokeOnCancellation {
                // The identity check stops a cancelled attempt from clearing the continuation of a
                // newer connect call.
                if (pendingConnectContinuation === continuation) {
                    pendingConnectContinuation = null
                }
                disconnect("connect_cancelled", traceContext, false, false)
            }
        }
    }
}
