/*
 * Scans for BLE devices, connects to a chosen one through a BlufiClient and forwards its events to
 * one Listener. startScan filters results by an optional case-insensitive name prefix and a
 * hidden-prefix list before reporting them. connect stops scanning, drops any earlier client and
 * builds a new one whose GATT and Blufi callbacks feed the same notify helpers. isGattReady turns
 * true only when the GATT is prepared with status 0, and it gates requestStatus and configureSta.
 * Every event is posted to the main looper before it reaches the listener.
 */
package ai.zalberia.app.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import blufi.espressif.params.BlufiConfigureParams
import blufi.espressif.response.BlufiStatusResponse
import java.util.Locale

class BlufiManager(private val context: Context) {

    /**
     * Callbacks run on the main thread. Codes come from the Blufi client, except -1000, which this
     * class reports itself when Bluetooth is unavailable or the GATT is not ready.
     */
    interface Listener {
        fun onDeviceFound(device: BlufiScannedDevice)
        fun onConnectionChanged(connected: Boolean)
        fun onWifiConfigured(status: Int)
        fun onStatus(status: Int, response: BlufiStatusResponse?)
        fun onCustomData(status: Int, data: ByteArray?)
        fun onError(code: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager: BluetoothManager? by lazy {
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var blufiClient: BlufiClient? = null

    /**
     * True only between a successful onGattPrepared and the next disconnect or reconnect.
     */
    private var isGattReady = false

    // Devices whose names start with one of these prefixes are never reported
    private val hiddenNamePrefixes: List<String> = listOf("ZALBERIA_FILE_")

    var listener: Listener? = null

    private fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothManager?.adapter

    fun isBluetoothEnabled(): Boolean {
        val adapter = getBluetoothAdapter()
        return adapter != null && adapter.isEnabled
    }

    @SuppressLint("MissingPermission")
    fun startScan(namePrefix: String?) {
        // Stopping first keeps at most one scan callback registered, so a repeat call replaces the
        // running scan instead of adding another.
        stopScan()
        val adapter = getBluetoothAdapter()
        if (adapter == null) {
            notifyError(-1000)
            return
        }
        val le = adapter.bluetoothLeScanner
        if (le == null) {
            notifyError(-1000)
            return
        }
        scanner = le
        // The filter carries no criteria, and the prefix is checked against the name in the
        // callback below.
        val filters = if (!namePrefix.isNullOrBlank()) {
            listOf(ScanFilter.Builder().build())
        } else {
            emptyList()
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Both the prefix and the device name are upper-cased with Locale.US, so "esp" matches
        // "Esp32_Dev".
        val normalizedPrefix = namePrefix?.uppercase(Locale.US)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val advName = result.scanRecord?.deviceName
                val fallbackName = dev.name
                // Prefers the advertised name, then the device's own name. With neither, the name
                // is empty and is rejected whenever a prefix is set.
                val rawName = advName ?: fallbackName ?: ""
                val normalizedName = rawName.trim().uppercase(Locale.US)
                if (!normalizedPrefix.isNullOrBlank()) {
                    if (normalizedName.isEmpty()) return
                    if (!normalizedName.startsWith(normalizedPrefix)) return
                }
                // Applies even without a prefix, so "zalberia_file_x" is dropped in every scan.
                for (hiddenPrefix in hiddenNamePrefixes) {
                    if (normalizedName.startsWith(hiddenPrefix)) return
                }
                val payload = BlufiScannedDevice(
                    name = if (rawName.trim().isEmpty()) "Unknown" else rawName.trim(),
                    address = dev.address ?: "",
                    rssi = result.rssi,
                    device = dev
                )
                notifyFound(payload)
            }
        }
        scanCallback = callback
        le.startScan(filters, settings, callback)
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        val callback = scanCallback
        if (callback != null) {
            // Any exception from stopScan is ignored, so the fields below are always cleared.
            runCatching {
                scanner?.stopScan(callback)
            }
        }
        scanCallback = null
        scanner = null
    }

    @SuppressLint("MissingPermission")
    fun connect(target: BlufiScannedDevice) {
        stopScan()
        // Closes any earlier client first, so only one client is held at a time.
        blufiClient?.requestCloseConnection()
        blufiClient?.close()
        blufiClient = null
        isGattReady = false

        val client = BlufiClient(context.applicationContext, target.device).apply {
            setPostPackageLengthLimit(128)
            setGattWriteTimeout(10_000L)
            setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    // Link-level state is reported here, and onGattPrepared reports again later,
                    // so one successful connect can yield onConnectionChanged(true) twice.
                    val connected = newState == BluetoothProfile.STATE_CONNECTED
                    notifyConnection(connected)
                    if (!connected) {
                        isGattReady = false
                    }
                    super.onConnectionStateChange(gatt, status, newState)
                }
            })
            setBlufiCallback(object : BlufiCallback() {
                override fun onGattPrepared(client: BlufiClient, status: Int, gatt: BluetoothGatt) {
                    // A nonzero status leaves the manager not ready and is reported as
                    // disconnected.
                    isGattReady = (status == 0)
                    notifyConnection(isGattReady)
                }

                override fun onPostConfigureParams(client: BlufiClient, status: Int) {
                    notifyWifiConfigured(status)
                }

                override fun onDeviceStatusResponse(
                    client: BlufiClient,
                    status: Int,
                    response: BlufiStatusResponse
                ) {
                    notifyStatus(status, response)
                }

                override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray) {
                    notifyCustomData(status, data)
                }

                override fun onError(client: BlufiClient, errCode: Int) {
                    notifyError(errCode)
                }
            })
        }
        blufiClient = client
        client.connect()
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        stopScan()
        blufiClient?.requestCloseConnection()
        blufiClient?.close()
        blufiClient = null
        isGattReady = false
        // Reported even when nothing was connected.
        notifyConnection(false)
    }

    fun requestStatus() {
        // Ignored silently before the GATT is prepared, whereas configureSta reports -1000.
        if (!isGattReady) return
        blufiClient?.requestDeviceStatus()
    }

    fun configureSta(ssid: String, password: String) {
        if (!isGattReady) {
            notifyWifiConfigured(-1000)
            return
        }
        val params = BlufiConfigureParams().apply {
            opMode = 1
            // The SSID is sent as the string's default-charset bytes, and the password is passed
            // as a String.
            setStaSSIDBytes(ssid.toByteArray())
            setStaPassword(password)
        }
        blufiClient?.configure(params)
    }

    private fun notifyFound(device: BlufiScannedDevice) {
        // The listener is read when the posted task runs, so events posted while it is null are
        // dropped.
        mainHandler.post { listener?.onDeviceFound(device) }
    }

    private fun notifyConnection(connected: Boolean) {
        mainHandler.post { listener?.onConnectionChanged(connected) }
    }

    private fun notifyWifiConfigured(status: Int) {
        mainHandler.post { listener?.onWifiConfigured(status) }
    }

    private fun notifyStatus(status: Int, response: BlufiStatusResponse) {
        mainHandler.post { listener?.onStatus(status, response) }
    }

    private fun notifyCustomData(status: Int, data: ByteArray) {
        mainHandler.post { listener?.onCustomData(status, data) }
    }

    private fun notifyError(code: Int) {
        mainHandler.post { listener?.onError(code) }
    }
}
