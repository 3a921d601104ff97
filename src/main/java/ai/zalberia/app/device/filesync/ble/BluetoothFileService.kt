/*
 * Manages one Bluetooth LE file-sync link to a device and exposes its state as read-only flows.
 * The class keeps the GATT handle, the discovered characteristics, and scan, disconnect and
 * download bookkeeping in volatile fields. Each `pending*Continuation` field is a single nullable
 * slot, so at most one suspended request of each kind (connect, read, write, descriptor, MTU) can
 * be recorded at a time. Some slots are paired with a UUID field that names the characteristic or
 * descriptor involved. An adapter-state receiver either resets the service and starts a scan when
 * Bluetooth turns on, or moves to an error state, cancels scanning and disconnects when it turns
 * off.
 */
package ai.zalberia.app.device.filesync.ble

import ai.zalberia.app.device.bluetooth.BluetoothDeviceTraceContext
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.Unit
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * `appContext` defaults to the application context, which is the context the lazy
 * `BluetoothManager` lookup uses. `serviceScope` is the scope that jobs such as
 * `sessionPrepareJob` and `disconnectAfterCancelJob` belong to.
 */
class BluetoothFileService(
    private val context: Context,
    private val appContext: Context = context.applicationContext,
    private val serviceScope: CoroutineScope,
) {

    @Volatile private var activeGatt: BluetoothGatt? = null
    @Volatile private var activeTraceContext: BluetoothDeviceTraceContext? = null
    @Volatile private var bluetoothLeScanner: BluetoothLeScanner? = null
    @Volatile private var commandCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var controlStatusChannel: Channel<BluetoothStatusEvent>? = null
    @Volatile private var dataCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var dataNotifyEnabled: Boolean = false
    @Volatile private var deviceSettingsCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var deviceStateCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var disconnectAfterCancelJob: Job? = null
    @Volatile private var disconnectAwaitAddress: String? = null
    @Volatile private var disconnectAwaitStartedAtMillis: Long = 0L
    @Volatile private var downloadStreamChannel: Channel<DownloadStreamEvent>? = null
    @Volatile private var fileListCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var lastFailedDownloadRecoverySeed: BluetoothFileDownloadRecoverySeed? = null
    @Volatile private var lastGattDisconnectedAddress: String? = null
    @Volatile private var lastGattDisconnectedAtMillis: Long = 0L
    @Volatile private var manualDisconnectRequested: Boolean = false
    /**
     * There is only one slot for a suspended connect. A second connect recorded here replaces the
     * first continuation's reference rather than queueing behind it.
     */
    @Volatile private var pendingConnectContinuation: CancellableContinuation<Unit>? = null
    @Volatile private var pendingConnectDevice: BluetoothFileVisibleDevice? = null
    @Volatile private var pendingDescriptorContinuation: CancellableContinuation<Unit>? = null
    /**
     * This UUID identifies the descriptor that `pendingDescriptorContinuation` is waiting on. Both
     * fields describe the same outstanding request.
     */
    @Volatile private var pendingDescriptorUuid: UUID? = null
    @Volatile private var pendingDisconnectAfterCancellingDownload: Boolean = false
    @Volatile private var pendingMtuContinuation: CancellableContinuation<Int>? = null
    @Volatile private var pendingReadContinuation: CancellableContinuation<ByteArray>? = null
    @Volatile private var pendingReadUuid: UUID? = null
    @Volatile private var pendingWriteContinuation: CancellableContinuation<Unit>? = null
    @Volatile private var pendingWriteUuid: UUID? = null
    @Volatile private var remoteFileSessionPrepared: Boolean = false
    @Volatile private var scanBackoffUntilMillis: Long = 0L
    @Volatile private var scanCallback: ScanCallback? = null
    @Volatile private var sessionPrepareJob: Job? = null
    @Volatile private var statusCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var statusNotifyEnabled: Boolean = false
    @Volatile private var visibleDevicesUpdatedAtMillis: Long = 0L

    /**
     * The lookup runs once, on first access, and the result is then cached. `getSystemService` can
     * return null, which is why the type is nullable and every caller has to handle a missing
     * manager.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        appContext.getSystemService(BluetoothManager::class.java)
    }
    /**
     * These mutable flows are private, and the public properties below expose them only as
     * `StateFlow`. Only this class can change the state, while collectors always see the latest
     * value.
     */
    private val _connectionState: MutableStateFlow<BluetoothFileConnectionState>
    private val _visibleDevices: MutableStateFlow<List<BluetoothFileVisibleDevice>>
    private val _connectedDevice: MutableStateFlow<BluetoothFileVisibleDevice?>
    private val _connectedDeviceName: MutableStateFlow<String>
    private val _availabilityNotice: MutableStateFlow<BluetoothAvailabilityNotice?>
    val connectionState: StateFlow<BluetoothFileConnectionState>
    val visibleDevices: StateFlow<List<BluetoothFileVisibleDevice>>
    val connectedDevice: StateFlow<BluetoothFileVisibleDevice?>
    val connectedDeviceName: StateFlow<String>
    val availabilityNotice: StateFlow<BluetoothAvailabilityNotice?>

    private val serviceUuid: UUID
    private val fileListUuid: UUID
    private val commandUuid: UUID
    private val dataUuid: UUID
    private val statusUuid: UUID
    private val deviceStateUuid: UUID
    private val deviceSettingsUuid: UUID
    private val cccdUuid: UUID
    private val scanNamePrefix: String

    /**
     * Each constant whose name ends in `Millis` is a duration in milliseconds. The matching
     * `max*Attempts` values limit retries.
     */
    private val controlTimeoutMillis: Long
    private val deleteTimeoutMillis: Long
    private val downloadTimeoutMillis: Long
    private val initialControlReadDelayMillis: Long
    private val fileListMetaGraceMillis: Long
    private val retryFileListReadDelayMillis: Long
    private val maxFileListReadAttempts: Int
    private val recentVisibleDevicesTtlMillis: Long
    private val scanRateLimitBackoffMillis: Long
    private val scanFailureBackoffMillis: Long
    private val v2CapabilityTimeoutMillis: Long
    private val v2MetaTimeoutMillis: Long
    private val v2RetryDelayMillis: Long
    private val downloadReconnectReadyTimeoutMillis: Long
    private val downloadCancelBeforeDisconnectGraceMillis: Long
    private val v2DisconnectWaitTimeoutMillis: Long
    private val v2PostDisconnectSettleMillis: Long
    private val v2MtuRequestTimeoutMillis: Long
    private val v2PreferredMtu: Int
    private val maxV2DownloadAttempts: Int
    private val v2QueryCapsOp: Int
    private val v2StartDownloadOp: Int
    private val v2ChunkOp: Int
    private val v2DesiredWindowSize: Int
    private val v2FallbackChunkSize: Int
    private val defaultGattMtu: Int
    private val gattNotificationHeaderBytes: Int
    private val v2ChunkFrameHeaderBytes: Int
    private val v2ProgressEmissionMinimumIntervalMillis: Long
    private val v2ProgressEmissionMinimumDelta: Double
    private val v2ChunkLogStride: Long
    private val v2InitialStreamEventLogCount: Int

    /**
     * `LinkedHashMap` is not thread-safe and iterates in insertion order. `scanLock` is the
     * monitor object declared alongside it for serializing access to the requester counts.
     */
    private val scanLock: Any
    private val scanRequesterCounts: LinkedHashMap<String, Int>

    /**
     * This field is declared without an initializer here, so its starting value comes from the
     * constructor body.
     */
    @Volatile private var negotiatedMtu: Int

    // Reacts to the Bluetooth adapter being switched on or off.
    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The receiver ignores every broadcast except adapter state changes, including a
                // null intent.
                if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) {
                    return
                }
                // If the extra is missing, `STATE_OFF` is used as the default, so the broadcast
                // falls through to the error path.
                val state =
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF,
                    )
                // Only `STATE_ON` is treated as available. For example, `STATE_TURNING_OFF` or
                // `STATE_TURNING_ON` skips this block and takes the error path below.
                if (state == BluetoothAdapter.STATE_ON) {
                    setAvailabilityNotice(null)
                    // A `CONNECTED` state is left as it is, so a live link is not reported as
                    // idle. Any other state is reset to `IDLE` before scanning starts.
                    if (_connectionState.value != BluetoothFileConnectionState.CONNECTED) {
                        setConnectionState(BluetoothFileConnectionState.IDLE)
                    }
                    scanFiles()
                    // This return keeps the turned-on case from also running the error handling
                    // that follows.
                    return
                }
                // The error state and the request to enable Bluetooth are published first, so
                // observers see why the link is going down. Scanning is then cancelled and the
                // link is torn down.
                setConnectionState(BluetoothFileConnectionState.ERROR)
                setAvailabilityNotice(requestEnableBluetooth())
                cancelFilesScan()
                disconnect()
            }
        }

    private val gattCallback =
        object : BluetoothGattCallback() {
        }
}
