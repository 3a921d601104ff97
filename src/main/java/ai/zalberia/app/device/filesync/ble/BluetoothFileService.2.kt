/*
 * Manages a BLE GATT session to a file-sync peripheral and publishes its progress as StateFlows
 * for callers to observe. A system broadcast receiver keeps the availability notice current and
 * tears the session down when the adapter turns off. The GATT callback drives connection: connect,
 * discover services, capture the required characteristics, then hand off to session preparation.
 * Suspended reads, writes, descriptor writes and MTU requests each park a continuation in a
 * volatile field that the matching callback clears and then resumes. At most one of each kind may
 * be outstanding at a time.
 */
package ai.zalberia.app.device.filesync.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BluetoothFileService(
    private val context: Context
) {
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
    private val scanNamePrefix = "ACME_FILE_"
    /**
     * Per-operation timeouts in milliseconds; downloads get the longest window because they span
     * many notifications.
     */
    private val controlTimeoutMillis = 6_000L
    private val deleteTimeoutMillis = 8_000L
    private val downloadTimeoutMillis = 20_000L
    private val initialControlReadDelayMillis = 150L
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

    /**
     * Reacts only to adapter on/off broadcasts, and any state where the adapter is missing or not
     * enabled forces a disconnect.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            refreshAvailability()
            val adapter = getBluetoothAdapter()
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
            pendingMtuContinuation?.let { continuation ->
                pendingMtuContinuation = null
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
            if (pendingWriteUuid != characteristic.uuid) return
            val continuation = pendingWriteContinuation ?: return
            // Both fields are cleared before resuming, so a duplicate callback finds no
            // continuation and returns early.
            pendingWriteContinuation = null
            pendingWriteUuid = null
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
            if (pendingDescriptorUuid != charUuid) return
            val continuation = pendingDescriptorContinuation ?: return

            pendingDescriptorContinuation = null
            pendingDescriptorUuid = null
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
}
