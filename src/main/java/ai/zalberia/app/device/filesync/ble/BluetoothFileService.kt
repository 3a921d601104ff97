/*
 * Manages a BLE GATT session to a file-sync peripheral and publishes its progress as StateFlows
 * for callers to observe. A system broadcast receiver keeps the availability notice current and
 * tears the session down when the adapter turns off. The GATT callback drives connection: connect,
 * discover services, capture the required characteristics, then hand off to session preparation.
 * Suspended reads, writes, descriptor writes and MTU requests each park a continuation in a
 * volatile field that the matching callback clears and then resumes. At most one of each kind may
 * be outstanding at a time.
 */
/*
 * Manages one Bluetooth LE file-sync link to a device and exposes its state as read-only flows.
 * The class keeps the GATT handle, the discovered characteristics, and scan, disconnect and
 * download bookkeeping in volatile fields. Each `pending*Continuation` field is a single nullable
 * slot, so at most one suspended request of each kind (connect, read, write, descriptor, MTU) can
 * be recorded at a time. Some slots are paired with a UUID field that names the characteristic or
 * descriptor involved. An adapter-state receiver refreshes the availability notice and
 * disconnects when Bluetooth is off.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothAvailabilityResolver
import ai.zalberia.app.device.bluetooth.BluetoothDeviceLogger
import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Fields are marked Volatile because scan callbacks and coroutine cancellation handlers touch them
 * from threads other than the caller's, while compound updates to scan state are also guarded by
 * scanLock.
 */
@SuppressLint("MissingPermission")
class BluetoothFileService(
    private val context: Context
) {
    /**
     * Each command is written as a one-byte array to the command characteristic.
     */
    private companion object {
        const val CMD_END_TRANSFER: Byte = 0x09
        const val CMD_GET_DEVICE_STATE: Byte = 0x07.toByte()
    }

    /**
     * The application context is used so the registered receiver and the system service lookup are
     * not tied to a short-lived Activity context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the service's
     * work, and Dispatchers.IO keeps blocking GATT waits off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bluetoothManager by lazy {
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    /**
     * The private mutable flows are written from GATT callbacks and the receiver, and callers only
     * see the read-only views below.
     */
    private val _connectionState = MutableStateFlow(BluetoothFileConnectionState.IDLE)
    private val _visibleDevices = MutableStateFlow<List<BluetoothFileVisibleDevice>>(emptyList())
    private val _connectedDevice = MutableStateFlow<BluetoothFileVisibleDevice?>(null)
    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    private val _availabilityNotice = MutableStateFlow<BluetoothAvailabilityNotice?>(null)

    val connectionState: StateFlow<BluetoothFileConnectionState> = _connectionState.asStateFlow()
    val visibleDevices: StateFlow<List<BluetoothFileVisibleDevice>> = _visibleDevices.asStateFlow()
    val connectedDevice: StateFlow<BluetoothFileVisibleDevice?> = _connectedDevice.asStateFlow()
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()
    val availabilityNotice: StateFlow<BluetoothAvailabilityNotice?> = _availabilityNotice.asStateFlow()

    private val serviceUuid: UUID = UUID.fromString("000009FF-0000-1000-8000-00805F9B34FB")
    private val fileListUuid: UUID = UUID.fromString("00000AFF-0000-1000-8000-00805F9B34FB")
    private val commandUuid: UUID = UUID.fromString("00000BFF-0000-1000-8000-00805F9B34FB")
    private val dataUuid: UUID = UUID.fromString("00000CFF-0000-1000-8000-00805F9B34FB")
    private val statusUuid: UUID = UUID.fromString("00000DFF-0000-1000-8000-00805F9B34FB")
    private val deviceStateUuid: UUID = UUID.fromString("00000EFF-0000-1000-8000-00805F9B34FB")
    private val deviceSettingsUuid: UUID = UUID.fromString("00000FFF-0000-1000-8000-00805F9B34FB")

    // Client Characteristic Configuration Descriptor
    private val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    private val scanNamePrefix = "ZALBERIA_FILE_"
    /**
     * Per-operation timeouts in milliseconds; downloads get the longest window because they span
     * many notifications.
     */
    private val controlTimeoutMillis = 6_000L
    private val deleteTimeoutMillis = 8_000L
    private val downloadTimeoutMillis = 20_000L
    internal val initialControlReadDelayMillis = 150L
    private val fileListMetaGraceMillis = 200L
    private val retryFileListReadDelayMillis = 250L
    private val maxFileListReadAttempts = 5
    private val recentVisibleDevicesTtlMillis = 10_000L
    private val scanRateLimitBackoffMillis = 2_500L
    private val scanFailureBackoffMillis = 1_000L
    private val v2CapabilityTimeoutMillis = 4_000L
    private val v2MetaTimeoutMillis = 6_000L
    private val v2RetryDelayMillis = 350L
    private val downloadReconnectReadyTimeoutMillis = 4_000L
    private val downloadCancelBeforeDisconnectGraceMillis = 350L
    private val v2DisconnectWaitTimeoutMillis = 2_000L
    private val v2PostDisconnectSettleMillis = 250L
    private val v2MtuRequestTimeoutMillis = 1_500L
    private val v2PreferredMtu = 517
    private val maxV2DownloadAttempts = 3
    private val v2QueryCapsOp = 23
    private val v2StartDownloadOp = 17
    private val v2ChunkOp = 33
    private val v2DesiredWindowSize = 1
    private val v2FallbackChunkSize = 166
    /**
     * By the ATT standard a notification loses 3 bytes to its header, so at the default MTU of 23
     * only 20 payload bytes remain, and at the preferred MTU of 517 up to 514 remain.
     */
    private val defaultGattMtu = 23
    private val gattNotificationHeaderBytes = 3
    private val v2ChunkFrameHeaderBytes = 16
    private val v2ProgressEmissionMinimumIntervalMillis = 120L
    private val v2ProgressEmissionMinimumDelta = 0.01
    private val v2ChunkLogStride = 128L
    private val v2InitialStreamEventLogCount = 6
    /**
     * LinkedHashMap is not thread-safe and keeps requester keys in insertion order, so access to
     * scanRequesterCounts needs external synchronisation such as this lock.
     */
    private val scanLock = Any()
    private val scanRequesterCounts = LinkedHashMap<String, Int>()
    private val pendingIoLock = Any()

    /**
     * Starts at the default ATT MTU of 23 and is raised only by a successful onMtuChanged with a
     * positive value.
     */
    @Volatile
    private var negotiatedMtu = 23

    @Volatile
    private var activeGatt: BluetoothGatt? = null
    @Volatile
    private var commandCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    @Volatile
    private var fileListCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    @Volatile
    private var dataCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    @Volatile
    private var statusCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    @Volatile
    private var deviceStateCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile
    private var deviceSettingsCharacteristic: BluetoothGattCharacteristic? = null

    @Volatile
    private var statusNotifyEnabled = false
    @Volatile
    private var dataNotifyEnabled = false
    /**
     * Pairs a characteristic UUID with the coroutine awaiting its CCCD write, and
     * onDescriptorWrite resumes the coroutine only when the descriptor's parent characteristic
     * matches.
     */
    @Volatile
    private var pendingDescriptorUuid: UUID? = null
    @Volatile
    private var pendingDescriptorContinuation: CancellableContinuation<Unit>? = null

    /**
     * Only one characteristic write can be awaited at a time, because a second write would
     * overwrite both fields and orphan the first continuation.
     */
    @Volatile
    private var pendingWriteUuid: UUID? = null
    @Volatile
    private var pendingWriteContinuation: CancellableContinuation<Unit>? = null
    /**
     * Has no UUID key, because onMtuChanged resumes whichever continuation is stored.
     */
    @Volatile
    private var pendingMtuContinuation: CancellableContinuation<Int>? = null
    /**
     * onServicesDiscovered reads this only to label its log lines with the device's name and
     * address.
     */
    @Volatile
    private var pendingConnectDevice: BluetoothFileVisibleDevice? = null
    @Volatile
    private var remoteFileSessionPrepared = false

    @Volatile
    private var activeTraceContext: BluetoothDeviceTraceContext? = null

    @Volatile
    private var bluetoothLeScanner: BluetoothLeScanner? = null

    @Volatile private var controlStatusChannel: Channel<BluetoothStatusEvent>? = null

    @Volatile
    private var disconnectAfterCancelJob: Job? = null

    /**
     * Address of the link being torn down, recorded with its start time by performDisconnect. Both
     * are cleared to null and 0 when the GATT is absent or its address is blank.
     */
    @Volatile private var disconnectAwaitAddress: String? = null

    @Volatile private var disconnectAwaitStartedAtMillis: Long = 0L

    @Volatile private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null

    /**
     * Cleared when downloadFile starts and when it succeeds, replaced after each failed attempt
     * that committed bytes, and consumed by takeFailedDownloadRecoverySeed.
     */
    @Volatile
    private var lastFailedDownloadRecoverySeed: BluetoothFileDownloadRecoverySeed? = null

    /**
     * Together with its timestamp, this records the most recent GATT disconnect, which
     * `waitForGattDisconnect` compares against the wait's start time.
     */
    @Volatile
    private var lastGattDisconnectedAddress: String? = null

    @Volatile
    private var lastGattDisconnectedAtMillis: Long = 0L

    /**
     * While true, shouldRetryV2Download returns false for every error, so a user-initiated
     * disconnect is never retried.
     */
    @Volatile private var manualDisconnectRequested: Boolean = false

    /**
     * Holds the suspended connect call until it is resumed elsewhere; connect's cancellation
     * handler clears it only while it still points at its own continuation.
     */
    @Volatile
    private var pendingConnectContinuation: CancellableContinuation<Unit>? = null

    /**
     * Stays true while a cancel-then-disconnect job is in flight, so a repeated disconnect call
     * with stopActiveDownload does not launch a second job. The job's finally block and
     * performDisconnect both clear it.
     */
    @Volatile private var pendingDisconnectAfterCancellingDownload: Boolean = false

    /**
     * Set and cleared together with pendingReadContinuation so the stored continuation can be
     * matched to the characteristic it reads.
     */
    @Volatile
    private var pendingReadUuid: UUID? = null

    @Volatile
    private var pendingReadContinuation: CancellableContinuation<ByteArray>? = null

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

    @Volatile private var sessionPrepareJob: Job? = null

    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /**
     * Reacts only to adapter on/off broadcasts, and any state where the adapter is missing or not
     * enabled forces a disconnect.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            refreshAvailability()
            val adapter = bluetoothAdapter
            if (adapter == null || !adapter.isEnabled) {
                disconnect("bluetooth_powered_off", null, false, false)
            }
        }
    }

    /**
     * receiver is declared above this block, so Kotlin has already initialised it in declaration
     * order when it is registered here.
     */
    init {
        appContext.registerReceiver(
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        refreshAvailability()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            logSession(
                "gatt connection state status=$status newState=$newState address=${gatt.device?.address.orEmpty()}"
            )
            // A failing status while not connected means the link failed or dropped, whereas a
            // connected report with a non-success status falls through to the normal branch below.
            if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_CONNECTED) {
                markGattDisconnected(gatt)
                failPendingIo(BluetoothFileServiceException.ConnectionFailed("Bluetooth connection failed (status=$status)"))
                // A GATT handle that is not the active session is closed directly here so it is
                // not leaked without running the full teardown.
                if (activeGatt == gatt) {
                    disconnect("gatt_connection_failed", null, false, false)
                } else {
                    runCatching { gatt.close() }
                }
                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The state stays CONNECTING because the link is not usable until services and
                    // the required characteristics are found.
                    _connectionState.value = BluetoothFileConnectionState.CONNECTING
                    logSession("gatt connected; discovering services")
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    markGattDisconnected(gatt)
                    // Waiters are failed before teardown so each receives a Disconnected exception
                    // instead of waiting for its timeout.
                    failPendingIo(BluetoothFileServiceException.Disconnected())
                    if (activeGatt == gatt) {
                        disconnect("gatt_disconnected", null, false, false)
                    } else {
                        runCatching { gatt.close() }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            logSession("services discovered status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failPendingIo(BluetoothFileServiceException.ServiceNotFound("Bluetooth services discovery failed (status=$status)"))
                disconnect("services_discovery_failed", null, false, false)
                return
            }

            // Without the file service this peripheral cannot serve files, so the session is
            // abandoned.
            val service = gatt.getService(serviceUuid)
            if (service == null) {
                failPendingIo(BluetoothFileServiceException.ServiceNotFound())
                disconnect("service_missing", null, false, false)
                return
            }

            commandCharacteristic = service.getCharacteristic(commandUuid)
            fileListCharacteristic = service.getCharacteristic(fileListUuid)
            dataCharacteristic = service.getCharacteristic(dataUuid)
            statusCharacteristic = service.getCharacteristic(statusUuid)
            deviceStateCharacteristic = service.getCharacteristic(deviceStateUuid)
            deviceSettingsCharacteristic = service.getCharacteristic(deviceSettingsUuid)
            // A fresh discovery invalidates notification setup and session preparation from any
            // earlier connection, so preparation starts from a clean slate.
            statusNotifyEnabled = false
            dataNotifyEnabled = false
            remoteFileSessionPrepared = false

            // Device state and settings characteristics are optional, while these four are
            // required, and missing any of them ends the session.
            if (
                commandCharacteristic == null ||
                fileListCharacteristic == null ||
                dataCharacteristic == null ||
                statusCharacteristic == null
            ) {
                failPendingIo(BluetoothFileServiceException.CharacteristicNotFound())
                disconnect("required_characteristics_missing", null, false, false)
                return
            }

            val fallbackName = pendingConnectDevice
            // activeGatt is assigned only after every required characteristic is present, so a
            // handle that fails validation is never published as the active session.
            activeGatt = gatt
            logSession(
                "gatt characteristics ready command=${commandCharacteristic?.uuid} " +
                    "fileList=${fileListCharacteristic?.uuid} data=${dataCharacteristic?.uuid} " +
                    "status=${statusCharacteristic?.uuid} state=${deviceStateCharacteristic?.uuid} " +
                    "settings=${deviceSettingsCharacteristic?.uuid}"
            )
            if (fallbackName != null) {
                logCommand(
                    "prepare session begin name=${fallbackName.name} address=${fallbackName.address}",
                    resolveTraceContext(null)
                )
            } else {
                logCommand("prepare session begin address=${gatt.device?.address.orEmpty()}")
            }
            // Preparation begins only after the characteristic fields and activeGatt are set,
            // because it works through them.
            beginRemoteFileSessionPreparation(gatt)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            logSession(
                "gatt mtu changed status=$status mtu=$mtu address=${gatt.device?.address.orEmpty()}"
            )
            // The stored MTU is updated even when nobody is waiting, so later chunk sizing sees a
            // change the peripheral started.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) {
                negotiatedMtu = mtu
            }
            synchronized(pendingIoLock) {
                pendingMtuContinuation.also { pendingMtuContinuation = null }
            }?.let { continuation ->
                if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) {
                    continuation.resume(mtu)
                } else {
                    continuation.resumeWithException(
                        BluetoothFileServiceException.ConnectionFailed(
                            "Bluetooth MTU request failed (status=$status)"
                        )
                    )
                }
            }
        }

        // On older platforms the value is read from the characteristic object, which may be null,
        // so an empty array is substituted before forwarding.
        @Deprecated("Legacy callback kept for API < 33 compatibility")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: android.bluetooth.BluetoothGattCharacteristic,
            status: Int
        ) {
            handleCharacteristicRead(characteristic, status, characteristic.value ?: ByteArray(0))
        }

        // On API 33 and above the platform passes the value directly, and both overloads share one
        // handler.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: android.bluetooth.BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            handleCharacteristicRead(characteristic, status, value)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: android.bluetooth.BluetoothGattCharacteristic,
            status: Int
        ) {
            // Writes to other characteristics are ignored, and the awaiting coroutine then waits
            // until its own callback arrives or its timeout expires.
            // Both fields are cleared before resuming, so a duplicate callback finds no
            // continuation and returns early.
            val continuation = synchronized(pendingIoLock) {
                if (pendingWriteUuid != characteristic.uuid) return
                pendingWriteContinuation.also {
                    pendingWriteContinuation = null
                    pendingWriteUuid = null
                }
            } ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logCommand("characteristic write uuid=${characteristic.uuid} success")
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(
                    BluetoothFileServiceException.ConnectionFailed(
                        "Bluetooth write failed (status=$status)"
                    )
                )
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            // A descriptor without a parent characteristic or UUID cannot be matched to a waiter,
            // so it is ignored.
            val characteristic = descriptor.characteristic ?: return
            val charUuid = characteristic.uuid ?: return
            val continuation = synchronized(pendingIoLock) {
                if (pendingDescriptorUuid != charUuid) return
                pendingDescriptorContinuation.also {
                    pendingDescriptorContinuation = null
                    pendingDescriptorUuid = null
                }
            } ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logCommand("descriptor write uuid=$charUuid success")
                continuation.resume(Unit)
            } else {
                // A failed CCCD write means notifications were not enabled, and it is reported as
                // NotifySetupFailed rather than as a connection error.
                continuation.resumeWithException(BluetoothFileServiceException.NotifySetupFailed())
            }
        }

        // As with reads, the legacy path takes a nullable cached value and substitutes an empty
        // array when it is null.
        @Deprecated("Legacy callback kept for API < 33 compatibility")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: android.bluetooth.BluetoothGattCharacteristic
        ) {
            handleCharacteristicChanged(characteristic.value ?: ByteArray(0), characteristic.uuid)
        }

        // Both notification overloads converge on one handler keyed by the characteristic UUID, so
        // routing does not depend on the API level.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: android.bluetooth.BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleCharacteristicChanged(value, characteristic.uuid)
        }

    }

    /*
     * Runs Bluetooth LE scanning for devices that advertise a given service UUID and opens a GATT
     * connection to one of them, publishing scan results and connection state through StateFlows. Scan
     * requests are reference-counted per trace ID under scanLock, so several callers share one
     * hardware scan and only the last one to stop ends it. Fresh cached results and a cooldown after
     * failures can both make startScan return without scanning. connect stops scanning, tears down any
     * earlier link, then suspends until the stored continuation is resumed or the coroutine is
     * cancelled.
     */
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

    internal fun logCommand(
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

    /*
     * Holds the state of one BLE GATT connection to a file-sync device: its characteristics,
     * notification flags, negotiated MTU and download stream channel. disconnect either tears this
     * state down at once through performDisconnect or, while a download is streaming, first launches a
     * coroutine that asks the device to stop, waits a grace period and only then tears down.
     * performDisconnect clears every field, fails pending I/O, closes the GATT and refreshes
     * connection and availability state. waitUntilRemoteFileAccessReady polls readiness every 100 ms
     * until its deadline passes.
     */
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
                            sendCancelOnDisconnect(this@BluetoothFileService)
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
        traceContext: BluetoothDeviceTraceContext?,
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

    /*
     * Runs a remote file listing over Bluetooth GATT. It writes a one-byte command to the command
     * characteristic, then polls the file-list characteristic until it returns bytes or the attempt
     * limit is reached. After that it listens on a status channel for a bounded grace period to pick
     * up list metadata or a device error. The command and file-list characteristic fields must be set
     * before listing, and the status channel is installed before the command is written.
     */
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
                    awaitStatusEvent(statusChannel)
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
            if (meta != null && meta.isPlaceholderEmptySummary && (payload.isNotEmpty() || files.isNotEmpty())) {
                meta = null
            }
            return BluetoothRemoteFileListResult(
                rawPayload = payloadForParse,
                files = files,
                payloadBytes = payload.size,
                meta = meta,
                readAttempts = readAttempts,
                timestampEpochMillis = System.currentTimeMillis(),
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

    /*
     * Sends file commands to a connected Bluetooth peer over GATT and downloads files with retries.
     * downloadFile runs attempts in a loop, reconnecting before each retry and starting each new
     * attempt from the bytes the failed one committed. When it gives up, it keeps those bytes as a
     * recovery seed that takeFailedDownloadRecoverySeed hands out once. notifyDownloadCompleted writes
     * one command, then waits on a status channel for the acknowledgement within deleteTimeoutMillis.
     * The volatile fields are shared across calls.
     */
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
            // Unrelated events are skipped. Status 3 returns, and status 4 becomes the mapped
            // device error. A disconnect closes the channel and throws. With no acknowledgement in
            // time, withTimeout throws its timeout cancellation.
            withTimeout(deleteTimeoutMillis) {
                awaitDownloadCompletedAck(channel, this@BluetoothFileService, fileName, traceContext)
            }
        } catch (error: Throwable) {
            throw error
        } finally {
            // The channel is removed on success, failure and timeout alike.
            clearStatusChannel(channel)
        }
    }

    /**
     * Deleting is the same command as notifyDownloadCompleted, so an error status surfaces as
     * the mapped device error.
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
            val attemptState = V2DownloadAttemptState(committedBytes = resumeBytes)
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
                    attemptState = attemptState,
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
                            data = committedBytes.copyOf(),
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

    /*
     * Sends one-byte control commands to a Bluetooth LE device and reads the replies. Each public call
     * binds the trace context, requires an active GATT connection and the characteristics it needs,
     * turns on status notifications, and installs a status channel before writing the command. The
     * channel is always cleared in a finally block. Device settings are read from the same device
     * state snapshot. Every wait on the device is bounded by controlTimeoutMillis.
     */
    /**
     * Returns an empty array when there is no usable seed. A seed is used only if its fileName
     * matches exactly and its data is non-empty, and a copy is returned so changes to the result
     * never touch the seed's array.
     */
    private fun resolveInitialRecoverySeed(
        fileName: String,
        resumeSeed: BluetoothFileDownloadRecoverySeed?,
        traceContext: BluetoothDeviceTraceContext?,
    ): ByteArray {
        if (resumeSeed == null) {
            return ByteArray(0)
        }
        if (resumeSeed.fileName != fileName) {
            logCommand(
                "download v2 resume seed ignored file=$fileName seedFile=${resumeSeed.fileName}",
                traceContext
            )
            return ByteArray(0)
        }
        if (resumeSeed.data.isEmpty()) {
            return ByteArray(0)
        }
        logCommand(
            "download v2 resume seed loaded file=$fileName bytes=${resumeSeed.data.size}",
            traceContext
        )
        return resumeSeed.data.copyOf()
    }

    suspend fun fetchDeviceStateJson(
        traceContext: BluetoothDeviceTraceContext? = null,
    ): String {
        bindTraceContext(traceContext)
        val activeGatt = requireActiveGatt()
        val command = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val status = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")
        val deviceState = deviceStateCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth device state characteristic is missing")
        ensureStatusNotification(activeGatt, status)
        // The channel is installed before the command write, so replies sent after the write are
        // collected.
        val channel = installStatusChannel()

        try {
            logCommand("GET_DEVICE_STATE begin", traceContext)
            writeCharacteristic(command, byteArrayOf(CMD_GET_DEVICE_STATE))

            // Set by the payload reader when the device announces a payload size.
            val declaredType = Ref.ObjectRef<Int?>()
            // The timeout covers the whole payload assembly. If it expires, withTimeout throws and
            // the finally block still clears the channel.
            val payload = withTimeout(controlTimeoutMillis) {
                fetchDeviceStatePayload(channel, this@BluetoothFileService, deviceState, declaredType, traceContext)
            }
            // An empty payload is an error only if the reader announced a positive value. If
            // nothing was announced (null counts as 0), or 0 was announced, the method returns an
            // empty string.
            if (payload.isEmpty() && (declaredType.element ?: 0) > 0) {
                throw BluetoothFileServiceException.DeviceError("Empty device state payload")
            }

            logCommand("GET_DEVICE_STATE completed bytes=${payload.size}", traceContext)
            return String(payload, StandardCharsets.UTF_8)
        } finally {
            clearStatusChannel(channel)
        }
    }

    suspend fun fetchDeviceSettingsJson(
        traceContext: BluetoothDeviceTraceContext? = null,
    ): String {
        bindTraceContext(traceContext)
        logCommand(
            "GET_DEVICE_SETTINGS rerouted through device state snapshot",
            traceContext
        )
        // The whole state JSON is returned, not just its settings object. An empty or non-object
        // payload makes JSONObject throw JSONException before the settings check.
        val fetchDeviceStateJson = fetchDeviceStateJson(traceContext)
        if (JSONObject(fetchDeviceStateJson).optJSONObject("settings") == null) {
            throw BluetoothFileServiceException.DeviceError("Device settings are unavailable in device state payload")
        }
        return fetchDeviceStateJson
    }

    /**
     * Uses only the command and status characteristics and returns once awaitEndTransferAck completes
     * within the timeout.
     */
    suspend fun endTransfer(traceContext: BluetoothDeviceTraceContext? = null) {
        bindTraceContext(traceContext)
        val activeGatt = requireActiveGatt()
        val command = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val status = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")
        ensureStatusNotification(activeGatt, status)
        val channel = installStatusChannel()

        try {
            logCommand("END_TRANSFER begin", traceContext)
            writeCharacteristic(command, byteArrayOf(CMD_END_TRANSFER))
            withTimeout(controlTimeoutMillis) {
                awaitEndTransferAck(channel, this@BluetoothFileService, traceContext)
            }
        } finally {
            clearStatusChannel(channel)
        }
    }

    /*
     * Manages one BLE GATT link to a device and sends JSON control commands over it, waiting for the
     * device to acknowledge each one. The connection and its discovered characteristics live in
     * volatile fields shared by every method. Each command first makes sure status notifications are
     * on and installs a status channel, then writes to the command characteristic and reads status
     * events until an ack, an error, a disconnect or the timeout. Permission and adapter checks turn
     * platform state into a BluetoothAvailabilityNotice and throw BluetoothUnavailable when Bluetooth
     * cannot be used.
     */
    // Writes the device settings JSON to the command characteristic and waits,
    // within the control timeout, for the device's status reply.
    suspend fun pushDeviceSettingsJson(json: ByteArray, traceContext: BluetoothDeviceTraceContext?) {
        bindTraceContext(traceContext)
        // With no active connection this throws Disconnected before either characteristic is
        // checked.
        val gatt = requireActiveGatt()
        val cmdCharacteristic = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val statusCharacteristic = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")

            // Notifications are enabled before the write, so the device's reply can reach the app
            // at all.
            ensureStatusNotification(gatt, statusCharacteristic)
            // The channel is installed before the write, so a reply that arrives right after
            // writing already has a receiver.
            val statusChannel = installStatusChannel()
            try {
                logCommand("PUSH_DEVICE_SETTINGS begin bytes=${json.size}", traceContext)
                writeCharacteristic(cmdCharacteristic, json)
                // If no ack, error or disconnect arrives in time, withTimeout throws
                // TimeoutCancellationException, and the finally block still runs.
                withTimeout(controlTimeoutMillis) {
                    awaitPushDeviceSettingsAck(statusChannel, traceContext)
                }
        } finally {
            // Runs on every exit path (ack, error, disconnect, timeout or a failed write), so no
            // stale channel is left for the next command.
            clearStatusChannel(statusChannel)
        }
    }

    // Writes the device time JSON to the command characteristic and waits,
    // within the control timeout, for the device's status reply.
    suspend fun updateDeviceTimeJson(
        profileJson: ByteArray,
        traceContext: BluetoothDeviceTraceContext? = null,
    ) {
        bindTraceContext(traceContext)
        val gatt = requireActiveGatt()
        val cmdCharacteristic = commandCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth command characteristic is missing")
        val statusCharacteristic = statusCharacteristic
            ?: throw BluetoothFileServiceException.CharacteristicNotFound("Bluetooth status characteristic is missing")

        // Same order as the settings push: notifications, then channel, then write, then a bounded
        // wait.
        ensureStatusNotification(gatt, statusCharacteristic)
        val statusChannel = installStatusChannel()
        try {
            logCommand("UPDATE_DEVICE_TIME begin bytes=${profileJson.size}", traceContext)
            writeCharacteristic(cmdCharacteristic, profileJson)
            withTimeout(controlTimeoutMillis) {
                awaitUpdateDeviceTimeAck(statusChannel, traceContext)
            }
        } finally {
            // Cleared on every path, as in pushDeviceSettingsJson.
            clearStatusChannel(statusChannel)
        }
    }

    private fun refreshAvailability() {
        _availabilityNotice.value = resolveAvailability()
    }

    private fun resolveAvailability(): BluetoothAvailabilityNotice? =
        BluetoothAvailabilityResolver.resolve(appContext)

    /**
     * Below Android 12 (API 31) the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do
     * not exist, so any permission is reported as granted.
     */
    private fun hasPermission(permission: String): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    @Throws(BluetoothFileServiceException.BluetoothUnavailable::class)
    private fun ensureBluetoothReadyForScan() {
        // A null notice means Bluetooth is usable, and the function returns without throwing.
        when (val notice = resolveAvailability()) {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    availabilityNotice = notice,
                    message = "Bluetooth permission is required",
                )
            }
            BluetoothAvailabilityNotice.POWERED_OFF -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    availabilityNotice = notice,
                    message = "Bluetooth is turned off",
                )
            }
            BluetoothAvailabilityNotice.UNSUPPORTED -> {
                throw BluetoothFileServiceException.BluetoothUnavailable(
                    availabilityNotice = notice,
                    message = "Bluetooth LE is unavailable on this device",
                )
            }
            null -> Unit
        }
    }

    @Throws(BluetoothFileServiceException.BluetoothUnavailable::class)
    private fun ensureScanPermissionOrThrow() {
        // On Android 12 and later, a missing BLUETOOTH_SCAN is reported as PERMISSION_REQUIRED
        // with its own message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            throw BluetoothFileServiceException.BluetoothUnavailable(
                availabilityNotice = BluetoothAvailabilityNotice.PERMISSION_REQUIRED,
                message = "Bluetooth scan permission is missing",
            )
        }
    }

    /**
     * The connect permission is checked first, so a missing BLUETOOTH_CONNECT gets its specific
     * message rather than the generic one from ensureBluetoothReadyForScan.
     */
    private fun ensureConnectPermissionOrThrow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            throw BluetoothFileServiceException.BluetoothUnavailable(
                availabilityNotice = BluetoothAvailabilityNotice.PERMISSION_REQUIRED,
                message = "Bluetooth connect permission is missing",
            )
        }
        // After the permission check passes, power state and LE support are still checked.
        ensureBluetoothReadyForScan()
    }

    // Opens a GATT connection to the device over the LE transport.
    @SuppressLint("MissingPermission")
    private fun connectGatt(device: BluetoothDevice): BluetoothGatt =
        device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)!!

    /**
     * True only when a connection exists, the session is prepared, all four characteristics are
     * found and both notifications are enabled; any single missing piece gives false.
     */
    private fun isRemoteFileAccessReady(): Boolean =
        activeGatt != null &&
            remoteFileSessionPrepared &&
            commandCharacteristic != null &&
            fileListCharacteristic != null &&
            dataCharacteristic != null &&
            statusCharacteristic != null &&
            statusNotifyEnabled &&
            dataNotifyEnabled

    /**
     * Used by each command so that a dropped or never-made connection throws the same Disconnected
     * error that a disconnect status event produces.
     */
    private fun requireActiveGatt(): BluetoothGatt =
        activeGatt ?: throw BluetoothFileServiceException.Disconnected()

    /*
     * Prepares and tracks a Bluetooth LE file-sync session over a connected GATT. Once a GATT is
     * connected, a background coroutine requests a larger MTU on a best-effort basis and enables
     * notifications on the status and data characteristics, all under one timeout. On success it marks
     * the session prepared, publishes CONNECTED and resumes the caller waiting to connect. On failure
     * it passes the error to failPendingIo and disconnects. Each kind of pending operation is held in
     * a single nullable continuation or channel, so only one of each can be outstanding at a time.
     */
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

    /*
     * Turns callback-driven Android GATT operations (MTU request, characteristic read and write,
     * enabling notifications) into suspend functions. Each operation stores its continuation, and
     * usually its target UUID, in a volatile slot before starting the platform call. If the call
     * refuses to start, it clears that slot itself and fails the coroutine. failPendingIo fails every
     * stored continuation with one error and closes the control-status and download-stream channels.
     * mapDeviceError turns device error text into typed exceptions.
     */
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
    private suspend fun requestMtuBestEffort(targetMtu: Int, traceContext: BluetoothDeviceTraceContext?): Int? {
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
        synchronized(pendingIoLock) {
            pendingReadContinuation.also {
                pendingReadContinuation = null
                pendingReadUuid = null
            }
        }?.resumeWithException(error)
        synchronized(pendingIoLock) {
            pendingWriteContinuation.also {
                pendingWriteContinuation = null
                pendingWriteUuid = null
            }
        }?.resumeWithException(error)
        synchronized(pendingIoLock) {
            pendingDescriptorContinuation.also {
                pendingDescriptorContinuation = null
                pendingDescriptorUuid = null
            }
        }?.resumeWithException(error)
        synchronized(pendingIoLock) {
            pendingMtuContinuation.also { pendingMtuContinuation = null }
        }?.resumeWithException(error)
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

    /*
     * Turns pipe-delimited status text from a Bluetooth file peer into typed BluetoothStatusMessage
     * values, and reconnects the device before a v2 download retry. Parsing trims the message and
     * picks a variant by its prefix. Malformed DONE and LIST_META lines fall back to Plain, and
     * unknown prefixes also become Plain. The reconnect disconnects, waits for the link to drop,
     * pauses, connects and then waits for readiness. The two constructor values are read only by that
     * reconnect path.
     */
    // Single-value meta messages yield null when their value is missing or not a number.
    internal fun parseStatusMessage(message: String): BluetoothStatusMessage? {
        // Trimming first lets a trailing newline or padding still match a prefix, and Plain
        // carries the trimmed text.
        val normalized = message.trim()
        return when {
            normalized.startsWith("META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::Meta)
            // For example, "DONE|7|1a2b" gives Done(7, 6699). A missing or bad CRC still gives
            // Done with a null CRC, but a non-numeric version gives Plain rather than null.
            normalized.startsWith("DONE|") || normalized.startsWith("RECV_DONE|") -> {
                val parts = normalized.split("|")
                val version = parts.getOrNull(1)?.toIntOrNull()
                if (version != null) {
                    BluetoothStatusMessage.Done(version, parseCrc32(parts.getOrNull(2)))
                } else {
                    BluetoothStatusMessage.Plain(normalized)
                }
            }
            normalized.startsWith("LIST_META|") -> {
                val parts = normalized.split("|")
                // At least five fields are required, and any beyond the fifth are ignored.
                // "LIST_META|2|10|3|0" gives version 2, count 10, mask 3 and false, and any
                // nonzero flags value reads as true.
                if (parts.size >= 5) {
                    val version = parts[1].toIntOrNull()
                    val count = parts[2].toIntOrNull()
                    val mask = parts[3].toIntOrNull()
                    val flags = parts[4].toIntOrNull()
                    if (version != null && count != null && mask != null && flags != null) {
                        BluetoothStatusMessage.ListMeta(
                            BluetoothFileListMeta(
                                version,
                                count,
                                mask,
                                flags != 0,
                            ),
                        )
                    } else {
                        BluetoothStatusMessage.Plain(normalized)
                    }
                } else {
                    BluetoothStatusMessage.Plain(normalized)
                }
            }
            normalized.startsWith("STATE_META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::StateMeta)
            normalized.startsWith("SETTINGS_META|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::SettingsMeta)
            normalized.startsWith("RESUME|") ->
                normalized.split("|").getOrNull(1)?.toIntOrNull()?.let(BluetoothStatusMessage::Resume)
            else -> BluetoothStatusMessage.Plain(normalized)
        }
    }

    // Tried as hex first (optional 0x prefix); decimal only if that fails.
    private fun parseCrc32(raw: String?): Long? {
        val value = raw?.trim()?.ifEmpty { null } ?: return null
        // The 0x prefix is stripped only for the hex attempt, because the decimal fallback parses
        // the untouched value.
        val normalized = value.removePrefix("0x").removePrefix("0X")
        // Because hex is tried first, a CRC written as "10" reads as 16, not 10.
        return normalized.toLongOrNull(16) ?: value.toLongOrNull()
    }

    /**
     * This rejects blank names and any containing a forward slash, a backslash or "..", so even
     * "a..b" is refused.
     */
    private fun isSafeRemoteFileName(fileName: String): Boolean =
        fileName.isNotBlank() &&
            !fileName.contains("/") &&
            !fileName.contains("\\") &&
            !fileName.contains("..")

    private suspend fun reconnectForV2DownloadRetry(
        device: BluetoothFileVisibleDevice,
        traceContext: BluetoothDeviceTraceContext?,
    ) {
        logCommand(
            "download v2 retry reconnect name=${device.name} address=${device.address}",
            traceContext,
        )
        // Order matters here: the old link is awaited down and the settle delay elapses before
        // connect is issued.
        disconnect("v2_retry_prepare", traceContext, false, false)
        waitForGattDisconnect(device.address, traceContext)
        // delay is cancellable, so cancelling the coroutine here stops the sequence before
        // reconnecting.
        delay(v2PostDisconnectSettleMillis)
        connect(device, traceContext)
        // If readiness is not reached within the timeout, ConnectionFailed is thrown and the ready
        // log is never written.
        val ready = waitUntilRemoteFileAccessReady(downloadReconnectReadyTimeoutMillis, traceContext)
        if (!ready) {
            throw BluetoothFileServiceException.ConnectionFailed("Bluetooth retry connection not ready")
        }
        logCommand("download v2 retry reconnect ready name=${device.name}", traceContext)
    }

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
    /**
     * Both timeouts are in milliseconds: v2MetaTimeoutMillis caps the time from the start of an
     * attempt until META_V2 arrives, and downloadTimeoutMillis caps the wait for each event after
     * that. v2PreferredMtu is the MTU requested each attempt, and v2ChunkOp is passed to every
     * chunk-frame parse.
     */
    /**
     * Runs one V2 download attempt: checks the GATT setup, negotiates the MTU, starts the download
     * and consumes status and data events until the file is complete. On any failure other than a
     * cancellation the bytes received so far are stored in [attemptState] so a later attempt can resume.
     */
    private suspend fun performV2DownloadAttempt(
        fileName: String,
        attemptState: V2DownloadAttemptState,
        traceContext: BluetoothDeviceTraceContext?,
        onProgress: (suspend (Double) -> Unit)?,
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

        // Checks the session only once META has set one, then the sequence, offset, length, CRC16
        // and size bound; any failed check throws before the buffer or count changes. It appends
        // the payload at the end of the buffer, then reports progress; for example 3000 of 12000
        // bytes reports 0.25. It returns null until shouldFinishV2Download agrees, and otherwise
        // the finalized bytes.
        suspend fun consumeChunkFrame(frame: BluetoothFileV2ChunkFrame): ByteArray? {
            val activeSessionId = sessionId
            if (activeSessionId != null && frame.sessionId != activeSessionId) {
                throw BluetoothFileServiceException.V2SessionMismatch(activeSessionId, frame.sessionId)
            }
            if (frame.sequence != receivedChunkCount) {
                throw BluetoothFileServiceException.V2SequenceMismatch(receivedChunkCount, frame.sequence)
            }

            // Chunks must be contiguous. If 512 bytes are buffered, the frame's offset must be exactly
            // 512, so gaps and overlaps are rejected.
            val currentOffset = received.size().toLong()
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

            val expectedSize = expectedFileSize
            // With an expected size of 1000, 900 bytes buffered and a 200-byte payload, the total
            // would be 1100 > 1000, so this throws. A null expected size skips the bound.
            if (expectedSize != null && currentOffset + frame.payload.size > expectedSize.toLong()) {
                throw BluetoothFileServiceException.InvalidPayload("Bluetooth V2 download exceeds expected size")
            }

            received.write(frame.payload)
            receivedChunkCount += 1
            maybeLogV2ChunkSummary(
                sequence = frame.sequence,
                offset = frame.offset,
                dataLength = frame.dataLength,
                committedBytes = received.size(),
                expectedFileSize = expectedFileSize,
                traceContext = traceContext
            )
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
                    "resumeCrc32=0x${committedSnapshot.crc32Value().toHex8()} " +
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
                                val fileSize = meta.fileSize.toIntOrThrow("file size")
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
                                        "fileCrc32=0x${meta.fileCrc32.toHex8()} " +
                                        "acceptedOffset=${meta.acceptedOffset} " +
                                        "acceptedPrefixCrc32=0x${meta.acceptedPrefixCrc32.toHex8()} " +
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
                                val endFileSize = end.fileSize.toIntOrThrow("end file size")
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
                                        "fileSize=${end.fileSize} fileCrc32=0x${end.fileCrc32.toHex8()}",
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
    private suspend fun queryV2Capabilities(
        command: BluetoothGattCharacteristic,
        statusChannel: Channel<BluetoothStatusEvent>,
        traceContext: BluetoothDeviceTraceContext?
    ): BluetoothFileV2Capabilities {
        logCommand("QUERY_CAPS_V2 begin", traceContext)
        // The one-byte query is written before the timeout starts, so v2CapabilityTimeoutMillis
        // bounds only the wait for the reply.
        writeCharacteristic(command, byteArrayOf(v2QueryCapsOp.toByte()))
        return try {
            withTimeout(v2CapabilityTimeoutMillis) {
                awaitQueryV2Capabilities(statusChannel, traceContext)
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
        traceContext: BluetoothDeviceTraceContext?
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
            throw BluetoothFileServiceException.V2OffsetMismatch(existingBytes.size.toLong(), meta.acceptedOffset)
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
        // Both fields are cleared before resuming, so a duplicate callback finds no continuation
        // and cannot resume it twice.
        val continuation = synchronized(pendingIoLock) {
            if (pendingReadUuid != characteristic.uuid) return
            pendingReadContinuation.also {
                pendingReadContinuation = null
                pendingReadUuid = null
            }
        } ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logCommand("characteristic read uuid=${characteristic.uuid} bytes=${value.size}")
            continuation.resume(value)
        } else {
            // A failed GATT status becomes ConnectionFailed, which shouldRetryV2Download treats as
            // retryable.
            continuation.resumeWithException(BluetoothFileServiceException.ConnectionFailed("Bluetooth read failed (status=$status)"))
        }
    }

    /*
     * Routes Bluetooth notifications into coroutine channels and supplies the byte-level helpers the
     * file transfer relies on. Chunks from the data characteristic become `Data` events on the
     * download stream. Status notifications are decoded into progress, V2-packet or text events, then
     * offered to both the control waiter and the download stream. The volatile channel and disconnect
     * fields are shared between this notification path and suspending waiters. Before a new download
     * starts, the stream should be drained so that stale events are discarded.
     */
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
    internal fun mapV2DownloadError(errorPacket: BluetoothFileV2ErrorPacket): BluetoothFileServiceException =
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

    /*
     * Decodes the byte packets of a Bluetooth file-transfer protocol: chunk frames that carry file
     * data, and status packets (meta, end, done, error, capabilities) chosen by their first opcode
     * byte. Each parser checks lengths before reading any field and returns null for short, mismatched
     * or unknown input instead of throwing. Multi-byte fields are little-endian unsigned and are read
     * by private helpers, which each companion repeats. The 32-bit fields widen to Long, so values of
     * 2^31 and above stay positive. Status packets keep their raw bytes beside the decoded fields.
     */
    // File-transfer v2 frame, end, error, meta and status-packet types and their byte parsers.
    /**
     * A chunk frame has a 16-byte header followed by the payload. The opcode is at 0, flags at 1,
     * session at 2–3, sequence at 4–7, offset at 8–11, data length at 12–13 and payload CRC16 at
     * 14–15.
     */
    internal data class BluetoothFileV2ChunkFrame(
        val flags: Int,
        val sessionId: Int,
        val sequence: Long,
        val offset: Long,
        val dataLength: Int,
        val payloadCrc16: Int,
        val payload: ByteArray
    ) {
        companion object {
            fun parse(value: ByteArray, expectedOp: Int): BluetoothFileV2ChunkFrame? {
                // The caller passes the opcode it expects, so a frame with the right layout but a
                // different opcode is still rejected.
                if (value.size < 16 || (value[0].toInt() and 0xff) != expectedOp) return null
                val dataLength = value.readLeUInt16(12)
                // The size must match exactly, not just reach a minimum. With dataLength 240, only
                // a 256-byte array parses, and both truncated and padded frames return null.
                if (value.size != 16 + dataLength) return null
                // The payload is copied out of the input, so later changes to the input array do
                // not reach the frame.
                return BluetoothFileV2ChunkFrame(
                    flags = value[1].toInt() and 0xff,
                    sessionId = value.readLeUInt16(2),
                    sequence = value.readLeUInt32(4),
                    offset = value.readLeUInt32(8),
                    dataLength = dataLength,
                    payloadCrc16 = value.readLeUInt16(14),
                    payload = value.copyOfRange(16, value.size)
                )
            }

            // Little-endian unsigned 16-bit value at the given offset.
            private fun ByteArray.readLeUInt16(offset: Int): Int {
                val low = this[offset].toInt() and 0xff
                // Byte offset holds the low half. For example, bytes 0x34, 0x12 give 0x1234 =
                // 4660.
                return ((this[offset + 1].toInt() and 0xff) shl 8) or low
            }

            // Little-endian unsigned 32-bit value at the given offset.
            private fun ByteArray.readLeUInt32(offset: Int): Long {
                // Each byte is masked with 0xffL before shifting so that sign extension cannot set
                // high bits. For example, four 0xFF bytes give 4294967295, not -1.
                val low = (this[offset].toLong() and 0xffL) or
                    ((this[offset + 1].toLong() and 0xffL) shl 8) or
                    ((this[offset + 2].toLong() and 0xffL) shl 16)
                return ((this[offset + 3].toLong() and 0xffL) shl 24) or low
            }
        }
    }

    internal data class BluetoothFileV2End(
        val sessionId: Int,
        val totalChunks: Long,
        val fileSize: Long,
        val fileCrc32: Long
    )

    internal data class BluetoothFileV2ErrorPacket(
        val sessionId: Int,
        val errorCode: Int,
        val detail: String
    )

    internal data class BluetoothFileV2Meta(
        val flags: Int,
        val sessionId: Int,
        val chunkSize: Int,
        val windowSize: Int,
        val fileSize: Long,
        val fileCrc32: Long,
        val acceptedOffset: Long,
        val acceptedPrefixCrc32: Long,
        val hasAcceptedPrefixCrc32: Boolean
    ) {
        /**
         * Only bit 1 (value 2) of flags is tested, so flags 3 or 2 give true and flags 1 gives
         * false.
         */
        val restartRequired: Boolean
            get() = (flags and 2) != 0
    }

    /**
     * The op field holds the fixed opcode that each subclass passes up, and raw holds the
     * undecoded packet it came from.
     */
    internal sealed class BluetoothFileV2StatusPacket(
        val op: Int,
        val raw: ByteArray
    ) {

        class Caps(
            val capabilities: BluetoothFileV2Capabilities,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(133, raw)

        class Done(
            val sessionId: Int,
            val result: Int,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(131, raw)

        class End(
            val end: BluetoothFileV2End,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(130, raw)

        class Error(
            val error: BluetoothFileV2ErrorPacket,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(132, raw)

        class Meta(
            val meta: BluetoothFileV2Meta,
            raw: ByteArray
        ) : BluetoothFileV2StatusPacket(129, raw)

        companion object {
            fun parse(value: ByteArray): BluetoothFileV2StatusPacket? {
                if (value.isEmpty()) return null
                // The opcode is read unsigned, so a first byte of 0x81 matches 129 rather than
                // -127.
                return when (value[0].toInt() and 0xff) {
                    129 -> {
                        // Meta needs 20 bytes. If 24 or more are present, the accepted prefix CRC
                        // is read from 20. Otherwise it is 0L and the has-flag is false, so
                        // callers must check the flag rather than treat 0 as a real CRC.
                        if (value.size < 20) return null
                        val hasCrc = value.size >= 24
                        Meta(
                            meta = BluetoothFileV2Meta(
                                flags = value[1].toInt() and 0xff,
                                sessionId = value.readLeUInt16(2),
                                chunkSize = value.readLeUInt16(4),
                                windowSize = value.readLeUInt16(6),
                                fileSize = value.readLeUInt32(8),
                                fileCrc32 = value.readLeUInt32(12),
                                acceptedOffset = value.readLeUInt32(16),
                                acceptedPrefixCrc32 = if (hasCrc) value.readLeUInt32(20) else 0L,
                                hasAcceptedPrefixCrc32 = hasCrc
                            ),
                            raw = value
                        )
                    }
                    130 -> {
                        // End has no flags byte, so its session starts at 1. Its fields sit at 1,
                        // 3, 7 and 11, and the last one ends at byte 15.
                        if (value.size < 15) return null
                        End(
                            end = BluetoothFileV2End(
                                sessionId = value.readLeUInt16(1),
                                totalChunks = value.readLeUInt32(3),
                                fileSize = value.readLeUInt32(7),
                                fileCrc32 = value.readLeUInt32(11)
                            ),
                            raw = value
                        )
                    }
                    131 -> {
                        // Done is four bytes: the opcode, a two-byte session and a one-byte
                        // unsigned result.
                        if (value.size < 4) return null
                        Done(
                            sessionId = value.readLeUInt16(1),
                            result = value[3].toInt() and 0xff,
                            raw = value
                        )
                    }
                    132 -> {
                        if (value.size < 7) return null
                        // The declared detail length is read from 5–6, and the check below makes
                        // sure that many bytes follow offset 7. For example, a length of 5 needs
                        // at least 12 bytes. Any extra trailing bytes are ignored, and a length of
                        // 0 gives an empty detail.
                        val detailLength = value.readLeUInt16(5)
                        if (value.size < 7 + detailLength) return null
                        Error(
                            error = BluetoothFileV2ErrorPacket(
                                sessionId = value.readLeUInt16(1),
                                errorCode = value.readLeUInt16(3),
                                detail = value.copyOfRange(7, 7 + detailLength).toString(StandardCharsets.UTF_8)
                            ),
                            raw = value
                        )
                    }
                    133 -> {
                        // Caps holds one byte each for major version, minor version and feature
                        // flags, then two-byte maximum chunk and window sizes, for 8 bytes in all.
                        if (value.size < 8) return null
                        Caps(
                            capabilities = BluetoothFileV2Capabilities(
                                majorVersion = value[1].toInt() and 0xff,
                                minorVersion = value[2].toInt() and 0xff,
                                flags = value[3].toInt() and 0xff,
                                maxChunkSize = value.readLeUInt16(4),
                                maxWindowSize = value.readLeUInt16(6)
                            ),
                            raw = value
                        )
                    }
                    else -> null
                }
            }

            // Little-endian unsigned 16-bit value at the given offset.
            private fun ByteArray.readLeUInt16(offset: Int): Int {
                // This helper works the same way as the chunk frame's; each companion keeps its
                // own private copy.
                val low = this[offset].toInt() and 0xff
                return ((this[offset + 1].toInt() and 0xff) shl 8) or low
            }

            // Little-endian unsigned 32-bit value at the given offset.
            private fun ByteArray.readLeUInt32(offset: Int): Long {
                // The 32-bit fields of Meta and End all go through this helper, so each comes back
                // as a non-negative Long no greater than 4294967295.
                val low = (this[offset].toLong() and 0xffL) or
                    ((this[offset + 1].toLong() and 0xffL) shl 8) or
                    ((this[offset + 2].toLong() and 0xffL) shl 16)
                return ((this[offset + 3].toLong() and 0xffL) shl 24) or low
            }
        }
    }

    /*
     * Defines the data types for a Bluetooth file service, without any transfer logic. Status events
     * carry progress, code-and-message status, or a V2 status packet. Parsed status messages describe
     * list, settings and state metadata, file size, resume offset, completion and plain text. Private
     * types keep progress-throttle bookkeeping and merge data chunks with status events into a single
     * stream type.
     */
    internal sealed class BluetoothStatusEvent {
        data class Progress(
            val operation: Int,
            val progress: Float,
        ) : BluetoothStatusEvent()

        data class Status(
            val code: Int,
            val message: String,
        ) : BluetoothStatusEvent()

        data class V2(
            val packet: BluetoothFileV2StatusPacket,
        ) : BluetoothStatusEvent()
    }

    /**
     * Because this is a data class holding a ByteArray, generated equals and hashCode compare the
     * array reference, not its contents.
     */
    internal data class V2DownloadAttemptState(
        var committedBytes: ByteArray,
    )

    /**
     * NaN compares unequal to every number, itself included, so no progress value ever matches the
     * initial state.
     */
    private data class DownloadProgressThrottleState(
        var lastEmittedProgress: Double = Double.NaN,
        var lastEmissionAtMillis: Long = 0L,
    )

    /**
     * One sealed type lets a single stream carry file bytes and status events in arrival order.
     */
    private sealed class DownloadStreamEvent {
        data class Data(
            val chunk: ByteArray,
        ) : DownloadStreamEvent()

        data class Status(
            val event: BluetoothStatusEvent,
        ) : DownloadStreamEvent()
    }

    internal sealed class BluetoothStatusMessage {
        data class ListMeta(
            val meta: BluetoothFileListMeta,
        ) : BluetoothStatusMessage()

        data class SettingsMeta(
            val length: Int,
        ) : BluetoothStatusMessage()

        data class StateMeta(
            val length: Int,
        ) : BluetoothStatusMessage()

        data class Meta(
            val fileSize: Int,
        ) : BluetoothStatusMessage()

        data class Resume(
            val offset: Int,
        ) : BluetoothStatusMessage()

        /**
         * The nullable Long can hold the full unsigned 32-bit CRC range, which exceeds Int.
         */
        data class Done(
            val bytes: Int,
            val crc32: Long?,
        ) : BluetoothStatusMessage()

        data class Plain(
            val raw: String,
        ) : BluetoothStatusMessage()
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

/**
 * Named by the result types above, which no code builds or reads, so they carry no members.
 */
class BluetoothFilePullStats

class TransferStatusViewData

/**
 * Holds the device's V2 capability values; `flags` is a bit set in which bit 0 marks download
 * support and bit 2 marks resume with a prefix CRC32, so flags 5 enables both.
 */
internal data class BluetoothFileV2Capabilities(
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

/**
 * False for any throwable outside this hierarchy, so foreign errors are always shown to the user.
 */
val Throwable.shouldSuppressUserFacingBluetoothError: Boolean
    get() = (this as? BluetoothFileServiceException)?.shouldSuppressUserFacingError == true
