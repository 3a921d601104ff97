/*
 * Drives device activation over BluFi. It scans with a fixed name filter, connects, and sends
 * Wi-Fi credentials. It then collects the device's MAC and client id from the status and
 * custom-data callbacks. Next it asks the server whether the device is already owned, and binds
 * the device if it is unbound. BluFiManager calls back into this ViewModel through its Listener
 * methods, and each event is folded into a single DeviceActivationUiState flow through
 * updateState. Binding is only attempted after credentials have been posted and a MAC is known, so
 * the expected order is connect, configureWifi, then the status or custom-data callbacks. A
 * successful bind, or an already-owned result, records activation in user preferences.
 */
package ai.zalberia.app.device

import ai.zalberia.app.R
import ai.zalberia.app.core.AppEnvironment
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.data.UserPreferencesRepository
import ai.zalberia.app.data.userPreferencesDataStore
import ai.zalberia.app.device.bluetooth.BluetoothAvailabilityResolver
import ai.zalberia.app.device.filesync.ble.BluetoothAvailabilityNotice

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import blufi.espressif.response.BlufiStatusResponse

import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val TAG = "DeviceActivation"

class DeviceActivationViewModel(application: Application) : AndroidViewModel(application), BlufiManager.Listener {
    private val appContext = application.applicationContext
    /**
     * This ViewModel owns its own BluFi manager, and onCleared disconnects it.
     */
    private val blufiManager = BlufiManager(appContext)
    private val prefsRepo = UserPreferencesRepository(application.userPreferencesDataStore)
    /**
     * Both services start with a token provider that reads AppGraph; setTokenProvider later
     * replaces it on both at once.
     */
    private val bindingService = DeviceBindingService(tokenProvider = { AppGraph.tokenProvider.getToken() })
    private val deviceApiService = DeviceApiService(tokenProvider = { AppGraph.tokenProvider.getToken() })
    private val _uiState = MutableStateFlow(DeviceActivationUiState())
    val uiState: StateFlow<DeviceActivationUiState> = _uiState.asStateFlow()
    /**
     * Set once credentials have been sent, and cleared on connect, on disconnect and on any Wi-Fi
     * failure. While it is false, tryBindIfPossible refuses to bind, so identifiers from a device
     * that has not received Wi-Fi credentials never start a bind.
     */
    private var hasWifiConfigPosted = false
    private var lastConnected: BlufiScannedDevice? = null

    /**
     * Registers the callbacks below with the manager; this must happen before any scan or connect
     * so that their events are not missed.
     */
    init {
        blufiManager.listener = this
    }

    fun startScan() {
        // A non-null notice means Bluetooth is unavailable; only a null result lets the scan
        // start.
        val bluetoothNotice = resolveBluetoothAvailabilityNotice()
        Log.i("DeviceActivation", "startScan | prefix=ZALBERIA_")
        // The state resets to the idle search step with the notice shown, and no scan is started;
        // the device list is kept as it was.
        if (bluetoothNotice != null) {
            updateState {
                it.copy(
                    isScanning = false,
                    activationState = ActivationState.IDLE,
                    activationStep = ActivationStep.SEARCH,
                    statusMessage = null,
                    errorMessage = null,
                    bluetoothNotice = bluetoothNotice
                )
            }
            return
        }
        // The previous results are cleared before scanning, so the duplicate-address check in
        // onDeviceFound starts from an empty list.
        updateState {
            it.copy(
                devices = emptyList(),
                isScanning = true,
                activationState = ActivationState.SEARCHING,
                activationStep = ActivationStep.SEARCH,
                statusMessage = appContext.getString(R.string.device_scan_status_scanning),
                errorMessage = null,
                bluetoothNotice = null
            )
        }
        // Found devices arrive one at a time through onDeviceFound.
        blufiManager.startScan("ZALBERIA_")
    }

    fun stopScan() {
        blufiManager.stopScan()
        // The device list and the current step are kept, so a device that was already found can
        // still be chosen.
        updateState {
            it.copy(
                isScanning = false,
                activationState = ActivationState.IDLE,
                statusMessage = appContext.getString(R.string.device_scan_status_stopped)
            )
        }
    }

    fun setWifiSsid(value: String) {
        updateState { it.copy(wifiSsid = value) }
    }

    fun setWifiPassword(value: String) {
        updateState { it.copy(wifiPassword = value) }
    }

    /**
     * Replaces the provider on both services, so status checks and binding use the same token
     * source.
     */
    fun setTokenProvider(provider: suspend () -> String?) {
        bindingService.setTokenProvider(provider)
        deviceApiService.setTokenProvider(provider)
    }

    fun setError(message: String?) {
        updateState { it.copy(errorMessage = message) }
    }

    fun refreshBluetoothAvailability() {
        updateState { it.copy(bluetoothNotice = resolveBluetoothAvailabilityNotice()) }
    }

    fun connect(device: BlufiScannedDevice) {
        Log.i("DeviceActivation", "connect | target=${device.name}/${device.address} rssi=${device.rssi}")
        lastConnected = device
        // Reset for the new device, so a bind cannot start from credentials that were sent in an
        // earlier session.
        hasWifiConfigPosted = false
        // Moves to the Wi-Fi step before the connection is confirmed; onConnectionChanged later
        // sets CONNECTED, or falls back to IDLE and SEARCH.
        updateState {
            it.copy(
                activationState = ActivationState.CONNECTING,
                activationStep = ActivationStep.WIFI,
                statusMessage = appContext.getString(R.string.device_connecting_to, device.name),
                errorMessage = null,
                bluetoothNotice = null
            )
        }
        blufiManager.connect(device)
    }

    fun disconnect() {
        Log.i("DeviceActivation", "disconnect")
        blufiManager.disconnect()
        lastConnected = null
        hasWifiConfigPosted = false
        // Replaces the whole state with defaults instead of copying it. This drops the devices,
        // the form input, the identifiers and the bind results, and only the Bluetooth notice is
        // recomputed.
        _uiState.value = DeviceActivationUiState(
            bluetoothNotice = resolveBluetoothAvailabilityNotice()
        )
    }

    fun configureWifi(ssid: String, password: String) {
        // Both values are trimmed, so leading or trailing spaces in a password are not sent.
        val trimmedSsid = ssid.trim()
        val trimmedPassword = password.trim()
        // An empty SSID stops here with an error, and nothing is sent to the device.
        if (trimmedSsid.isEmpty()) {
            updateState { it.copy(errorMessage = appContext.getString(R.string.device_error_ssid_empty)) }
            return
        }
        // A name such as "Home_5G" (lowercased to "home_5g", which contains "5g") gets a status
        // message mentioning 2.4 GHz. The credentials are still sent unchanged.
        val statusMessage = if (looksLike5GHzSsid(trimmedSsid)) {
            appContext.getString(R.string.device_config_sending_24ghz)
        } else {
            appContext.getString(R.string.device_config_sending)
        }
        // wifiConfigured is reset here and only becomes true when onWifiConfigured reports
        // success.
        updateState {
            it.copy(
                activationState = ActivationState.CONFIGURING_WIFI,
                activationStep = ActivationStep.WIFI,
                statusMessage = statusMessage,
                errorMessage = null,
                wifiSsid = trimmedSsid,
                wifiPassword = trimmedPassword,
                wifiConfigured = false
            )
        }
        // Only the password length is logged, never the password itself.
        Log.i("DeviceActivation", "configureWifi | ssid=$trimmedSsid password_len=${trimmedPassword.length}")
        blufiManager.configureSta(trimmedSsid, trimmedPassword)
        // Set after the send call. From here on, status and custom-data callbacks may start a
        // bind.
        hasWifiConfigPosted = true
    }

    fun prefillCurrentSsid() {
        // Returns at once if the user has already typed an SSID.
        if (_uiState.value.wifiSsid.isNotBlank()) return
        val context = getApplication<Application>().applicationContext
        // A missing Wi-Fi state permission, or a SecurityException, leaves the field empty for
        // manual entry.
        try {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_WIFI_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The system reports the SSID wrapped in quotes, which are stripped here. The
            // "<unknown ssid>" placeholder, returned when the SSID cannot be read, is ignored.
            val ssidRaw = wifiManager?.connectionInfo?.ssid?.trim('"')
            if (!ssidRaw.isNullOrBlank() && ssidRaw != "<unknown ssid>") {
                updateState { it.copy(wifiSsid = ssidRaw) }
            }
        } catch (security: SecurityException) {
            // 不影响手动输入
        }
    }

    /**
     * Goes through the same guards as the automatic path. It does nothing unless credentials were
     * posted, a MAC is known, and no bind is running or has already succeeded.
     */
    fun retryBind() {
        tryBindIfPossible()
    }

    fun dismissBindMessage() {
        updateState { it.copy(bindMessage = null) }
    }

    private fun tryBindIfPossible() {
        // A first cheap check against the current snapshot; the atomic claim below repeats the
        // isBinding and bindSuccess test.
        if (!hasWifiConfigPosted || _uiState.value.isBinding || _uiState.value.bindSuccess) return
        // The MAC is required because it is sent as the device id, while clientId may be null.
        val mac = _uiState.value.identifiers.mac ?: run {
            Log.d("DeviceActivation", "bindDevice | skip, mac not ready")
            return
        }
        val clientId = _uiState.value.identifiers.clientId
        Log.i("DeviceActivation", "bindDevice | mac=$mac clientId=${clientId ?: "null"} hasPayload=${_uiState.value.deviceInfoPayload != null}")
        // isBinding is claimed atomically before the coroutine is launched, so of two calls made
        // close together only one goes on to start a bind.
        var claimed = false
        _uiState.update {
            claimed = !it.isBinding && !it.bindSuccess
            if (claimed) it.copy(isBinding = true) else it
        }
        if (!claimed) return
        // The network calls run on the IO dispatcher. Each failure or stop path sets isBinding
        // back to false, so a later callback or retryBind can try again. Success sets bindSuccess
        // instead, which blocks any further bind.
        viewModelScope.launch(Dispatchers.IO) {
            updateState {
                it.copy(
                    statusMessage = appContext.getString(R.string.device_checking_ownership),
                    isBinding = true,
                    bindMessage = null
                )
            }
            // Ownership is checked before binding. OWNED counts as activated without a bind call.
            // OTHER_USER and UNKNOWN stop with a message. Only UNBOUND falls through to
            // bindDevice.
            val statusResult = deviceApiService.checkDeviceStatus(mac)
            if (statusResult.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was checked just above.
                when (statusResult.getOrThrow().status) {
                    DeviceOwnershipStatus.OWNED -> {
                        updateState {
                            it.copy(
                                activationState = ActivationState.ACTIVATED,
                                activationStep = ActivationStep.SUCCESS,
                                statusMessage = appContext.getString(R.string.device_owned_success),
                                isBinding = false,
                                bindSuccess = true
                            )
                        }
                        markDeviceActivated()
                        return@launch
                    }
                    DeviceOwnershipStatus.OTHER_USER -> {
                        val message = appContext.getString(R.string.device_other_user)
                        updateState {
                            it.copy(
                                activationState = ActivationState.WAITING_FOR_DEVICE_INFO,
                                activationStep = ActivationStep.WAITING_DEVICE,
                                statusMessage = message,
                                isBinding = false,
                                bindSuccess = false,
                                bindMessage = message
                            )
                        }
                        return@launch
                    }
                    DeviceOwnershipStatus.UNKNOWN -> {
                        val message = appContext.getString(R.string.device_check_status_failed)
                        updateState {
                            it.copy(
                                activationState = ActivationState.WAITING_FOR_DEVICE_INFO,
                                activationStep = ActivationStep.WAITING_DEVICE,
                                statusMessage = message,
                                isBinding = false,
                                bindSuccess = false,
                                bindMessage = message
                            )
                        }
                        return@launch
                    }
                    DeviceOwnershipStatus.UNBOUND -> {
                        // 未绑定则继续，走绑定流程
                    }
                }
            } else {
                // A failed status check shows the exception's message, or the generic check-failed
                // text when the message is null.
                val message = statusResult.exceptionOrNull()?.message
                    ?: appContext.getString(R.string.device_check_status_failed)
                updateState {
                    it.copy(
                        activationState = ActivationState.WAITING_FOR_DEVICE_INFO,
                        activationStep = ActivationStep.WAITING_DEVICE,
                        statusMessage = message,
                        isBinding = false,
                        bindSuccess = false,
                        bindMessage = message
                    )
                }
                return@launch
            }

            updateState { it.copy(statusMessage = appContext.getString(R.string.device_binding_in_progress)) }
            // The payload stored by onCustomData is parsed into OTA fields. If it is absent or not
            // a JSON object, the bind is sent with a null OTA payload.
            val payload = _uiState.value.deviceInfoPayload?.let { parsePayloadToOta(it) }
            val result = bindingService.bindDevice(deviceId = mac, clientId = clientId, otaPayload = payload)
            result.onSuccess { response ->
                Log.i("DeviceActivation", "bindDevice | success mac=$mac clientId=${clientId ?: "null"}")
                updateState {
                    it.copy(
                        activationState = ActivationState.ACTIVATED,
                        activationStep = ActivationStep.SUCCESS,
                        statusMessage = appContext.getString(R.string.device_binding_success),
                        isBinding = false,
                        bindSuccess = true
                    )
                }
                markDeviceActivated()
            }.onFailure { error ->
                val message = when (error) {
                    is UnknownHostException,
                    is ConnectException -> {
                        // Unknown-host and refused-connection errors get a message naming the
                        // configured API host. Other failures show their own message, or a generic
                        // one.
                        appContext.getString(R.string.device_binding_network_unavailable, AppEnvironment.apiHost)
                    }
                    else -> {
                        error.message ?: appContext.getString(R.string.device_binding_failed_generic)
                    }
                }
                Log.w("DeviceActivation", "bindDevice | failure mac=$mac clientId=${clientId ?: "null"} message=${error.message}")
                updateState {
                    it.copy(
                        activationState = ActivationState.WAITING_FOR_DEVICE_INFO,
                        activationStep = ActivationStep.WAITING_DEVICE,
                        statusMessage = message,
                        isBinding = false,
                        bindSuccess = false,
                        bindMessage = message
                    )
                }
            }
        }
    }

    /**
     * Missing "application" or "board" objects produce sub-objects whose fields are all null,
     * instead of failing. Within an object that is present, optString gives "" for an absent key.
     * Only a string that is not a JSON object makes this return null; for example, the empty
     * payload stored for null custom data does.
     */
    private fun parsePayloadToOta(payload: String): DeviceBindingService.OtaPayload? {
        return try {
            val json = JSONObject(payload)
            val app = json.optJSONObject("application")
            val board = json.optJSONObject("board")
            DeviceBindingService.OtaPayload(
                application = DeviceBindingService.OtaPayload.Application(
                    name = app?.optString("name"),
                    version = app?.optString("version"),
                    compileTime = app?.optString("compile_time"),
                    idfVersion = app?.optString("idf_version"),
                    elfSha256 = app?.optString("elf_sha256")
                ),
                board = DeviceBindingService.OtaPayload.Board(
                    mac = board?.optString("mac"),
                    name = board?.optString("name"),
                    type = board?.optString("type")
                )
            )
        } catch (e: Exception) {
            Log.w("DeviceActivation", "parsePayloadToOta failed", e)
            null
        }
    }

    override fun onDeviceFound(device: BlufiScannedDevice) {
        val current = _uiState.value.devices
        // Devices are de-duplicated by address, so repeated advertisements from the same device
        // add no rows.
        if (current.any { it.address == device.address }) return
        Log.d("DeviceActivation", "scan | found ${device.name}/${device.address} rssi=${device.rssi}")
        updateState { it.copy(devices = current + device) }
    }

    /**
     * Any connection change ends scanning. On disconnect, the step returns to SEARCH and the
     * Bluetooth notice is re-evaluated, so a notice appears if Bluetooth is now unavailable.
     */
    override fun onConnectionChanged(connected: Boolean) {
        Log.i("DeviceActivation", "connection | connected=$connected")
        updateState {
            it.copy(
                isScanning = false,
                activationState = if (connected) ActivationState.CONNECTED else ActivationState.IDLE,
                activationStep = if (connected) ActivationStep.WIFI else ActivationStep.SEARCH,
                statusMessage = if (connected) {
                    appContext.getString(R.string.device_connected_enter_wifi)
                } else {
                    appContext.getString(R.string.device_disconnected)
                },
                bluetoothNotice = if (connected) null else resolveBluetoothAvailabilityNotice()
            )
        }
    }

    override fun onWifiConfigured(status: Int) {
        Log.i("DeviceActivation", "wifiConfigured | status=$status")
        // Only STATUS_SUCCESS moves on to waiting for the device and requests a status. The reply
        // arrives in onStatus, which may supply the MAC and start the bind. Any other code clears
        // hasWifiConfigPosted and returns to the Wi-Fi step, with the code shown in the error
        // text.
        if (status == STATUS_SUCCESS) {
            updateState {
                it.copy(
                    activationState = ActivationState.WAITING_FOR_DEVICE_INFO,
                    activationStep = ActivationStep.WAITING_DEVICE,
                    statusMessage = appContext.getString(R.string.device_wifi_configured_waiting),
                    errorMessage = null,
                    wifiConfigured = true
                )
            }
            // 请求一次状态，辅助确认连接状态
            blufiManager.requestStatus()
        } else {
            hasWifiConfigPosted = false
            updateState {
                it.copy(
                    activationState = ActivationState.CONNECTED,
                    activationStep = ActivationStep.WIFI,
                    errorMessage = appContext.getString(R.string.device_wifi_config_failed, status),
                    wifiConfigured = false
                )
            }
        }
    }

    override fun onStatus(status: Int, response: BlufiStatusResponse?) {
        Log.d("DeviceActivation", "status | status=$status staConn=${response?.staConnectionStatus} endReason=${response?.endReason} rssi=${response?.rssi} mac=${response?.softAPSSID} clientId=${response?.staSSID} ip=${response?.staBSSID}")
        // Non-success results and null responses are ignored, so they neither change the state nor
        // start a bind.
        if (status != STATUS_SUCCESS || response == null) return
        // A staConnectionStatus of 1 is handled as a failed Wi-Fi connection. Binding is blocked
        // again and mapWifiFailureMessage picks a reason-specific error.
        if (response.staConnectionStatus == 1) {
            // 连接失败
            hasWifiConfigPosted = false
            val failMessage = mapWifiFailureMessage(response)
            updateState {
                it.copy(
                    activationState = ActivationState.CONNECTED,
                    activationStep = ActivationStep.WIFI,
                    statusMessage = appContext.getString(R.string.device_wifi_connection_failed_update),
                    errorMessage = failMessage,
                    wifiConfigured = false
                )
            }
            return
        }
        // Other values only choose the status text; 0 and any unlisted value both read as info
        // received.
        val statusText = when (response.staConnectionStatus) {
            0 -> appContext.getString(R.string.device_info_received)
            2 -> appContext.getString(R.string.device_wifi_connecting)
            3 -> appContext.getString(R.string.device_wifi_waiting_ip)
            else -> appContext.getString(R.string.device_info_received)
        }
        // The MAC is taken from softAPSSID, the client id from staSSID and the IP from staBSSID.
        // Each keeps its earlier value when the response field is null. For example, a softAPSSID
        // of "AABBCCDDEEFF" is stored as "aa:bb:cc:dd:ee:ff".
        val mac = response.softAPSSID?.let { formatMac(it) }
        updateState {
            it.copy(
                statusMessage = statusText,
                errorMessage = null,
                identifiers = it.identifiers.copy(
                    mac = mac ?: it.identifiers.mac,
                    clientId = response.staSSID ?: it.identifiers.clientId,
                    ip = response.staBSSID ?: it.identifiers.ip
                )
            )
        }
        // Only status 0, with credentials posted, triggers a bind attempt; statuses 2 and 3 just
        // update the text.
        if (hasWifiConfigPosted && response.staConnectionStatus == 0 /* STATION_CONNECTED */) {
            tryBindIfPossible()
        }
    }

    override fun onCustomData(status: Int, data: ByteArray?) {
        val textPayload = data?.let { String(it, Charsets.UTF_8) }
        val hexPayload = data?.joinToString(separator = "") { b -> "%02x".format(b) }
        // For non-null data the UTF-8 text is always non-null, so it is used; null data gives an
        // empty string.
        val previewText = textPayload ?: hexPayload ?: ""
        Log.d("DeviceActivation", "customData | status=$status len=${data?.size ?: 0} preview=${previewText.take(120)}")
        // The full decoded text is stored, not just the 120-character log preview, because
        // parsePayloadToOta later reads it as JSON.
        updateState {
            it.copy(
                statusMessage = appContext.getString(R.string.device_responded_preparing),
                deviceInfoPayload = previewText
            )
        }
        if (status == STATUS_SUCCESS && textPayload != null) {
            try {
                val json = JSONObject(textPayload)
                // Keys are tried in order, and optStringOrNull treats blank values as missing.
                // Identifiers that are not found keep their previous values.
                val mac = json.optStringOrNull("macAddress")
                    ?: json.optStringOrNull("mac_address")
                    ?: json.optStringOrNull("Device-Id")
                    ?: json.optStringOrNull("deviceId")
                    ?: json.optStringOrNull("device_id")
                val clientId = json.optStringOrNull("clientId")
                    ?: json.optStringOrNull("Client-Id")
                    ?: json.optStringOrNull("client_id")
                updateState {
                    it.copy(
                        identifiers = it.identifiers.copy(
                            mac = mac?.let { formatMac(it) } ?: it.identifiers.mac,
                            clientId = clientId ?: it.identifiers.clientId
                        )
                    )
                }
            } catch (_: Exception) {
                // 非 JSON，忽略
            }
        }
        // Runs whatever the status or JSON outcome. tryBindIfPossible still returns early if no
        // MAC has arrived from this or an earlier callback.
        if (hasWifiConfigPosted) {
            tryBindIfPossible()
        }
    }

    override fun onError(code: Int) {
        Log.e("DeviceActivation", "bluFiError | code=$code")
        val bluetoothNotice = resolveBluetoothAvailabilityNotice()
        // When a Bluetooth notice applies, it replaces the error text, so the availability problem
        // is shown instead of the raw BluFi code.
        updateState {
            it.copy(
                errorMessage = if (bluetoothNotice != null) null else appContext.getString(R.string.device_blufi_error, code),
                bluetoothNotice = bluetoothNotice
            )
        }
    }

    /**
     * Strips colons and hyphens, lowercases the result and regroups it in pairs, so "AA-BB-CC"
     * becomes "aa:bb:cc". An odd length leaves a single trailing character, so "abc" becomes
     * "ab:c". Input shorter than two characters is returned as it is.
     */
    private fun formatMac(raw: String): String {
        val cleaned = raw.replace(":", "").replace("-", "").trim()
        val lower = cleaned.lowercase(Locale.US)
        return if (lower.length < 2) lower else lower.chunked(2).joinToString(":")
    }

    /**
     * Judges only by the name. Spaces are removed and the lowercased text is searched for "5g",
     * "_5" or "-5", so "Office 5G" matches, and so does any name containing "-5", such as
     * "room-51".
     */
    private fun looksLike5GHzSsid(ssid: String): Boolean {
        val s = ssid.lowercase(Locale.US).replace(" ", "")
        return listOf("5g", "5ghz", "_5", "-5").any { s.contains(it) }
    }

    /**
     * Checks run in priority order. Known endReason values come first. Next comes an RSSI below
     * -60 that lies in byte range. Then comes the 5 GHz name heuristic, and otherwise a generic
     * message. For example, reason 201 on "Home_5G" gives the no-2.4 GHz-AP message, while reason
     * 0 with rssi -70 gives the weak-signal message.
     */
    private fun mapWifiFailureMessage(response: BlufiStatusResponse): String {
        // 根据 endReason 和 rssi 给出更贴近的提示
        val reason = response.endReason
        val rssi = response.rssi
        val ssid = _uiState.value.wifiSsid.trim()
        val is5g = ssid.isNotBlank() && looksLike5GHzSsid(ssid)
        return when {
            reason == 15 || reason == 204 -> appContext.getString(R.string.device_wifi_error_password_incorrect)
            reason == 205 -> appContext.getString(R.string.device_wifi_error_auth_failed)
            reason == 201 -> if (is5g) appContext.getString(R.string.device_wifi_error_no_ap_24) else appContext.getString(R.string.device_wifi_error_no_ap)
            isValidRssi(rssi) && rssi < -60 -> appContext.getString(R.string.device_wifi_error_weak_signal)
            is5g -> appContext.getString(R.string.device_wifi_error_probably_5g)
            else -> appContext.getString(R.string.device_wifi_error_generic)
        }
    }

    /**
     * Re-evaluated on every call instead of being cached, so the notice reflects Bluetooth's
     * current state.
     */
    private fun resolveBluetoothAvailabilityNotice(): BluetoothAvailabilityNotice? =
        BluetoothAvailabilityResolver.resolve(getApplication<Application>().applicationContext)

    /**
     * Read and write are applied atomically, so updates from the IO coroutine and from callbacks
     * do not overwrite each other.
     */
    private fun updateState(reducer: (DeviceActivationUiState) -> DeviceActivationUiState) {
        _uiState.update { reducer(it) }
    }

    private fun markDeviceActivated() {
        // 在 ViewModel 作用域内异步写入激活状态
        viewModelScope.launch {
            prefsRepo.setDeviceActivated(true)
        }
    }

    private fun JSONObject.optStringOrNull(key: String): String? {
        // optString returns "" for a missing key, so missing and blank values both become null.
        // This lets the elvis chains in onCustomData move on to the next key.
        val value = optString(key)
        return value.ifBlank { null }
    }

    override fun onCleared() {
        super.onCleared()
        // Disconnects so that the BluFi connection is closed together with the ViewModel.
        blufiManager.disconnect()
    }

    companion object {
        /**
         * Accepts values from -127 to 127. Byte.MIN_VALUE (-128) itself is excluded, so a reported
         * -128 never counts as a weak signal.
         */
        private fun isValidRssi(rssi: Int): Boolean = rssi > Byte.MIN_VALUE.toInt() && rssi <= Byte.MAX_VALUE.toInt()

        /**
         * The success code checked for Wi-Fi configuration, status and custom-data results.
         */
        private const val STATUS_SUCCESS = 0
    }
}
