/*
 * Wraps an authenticated JSON HTTP API for devices, device state and settings, and agent mode,
 * returning every outcome as a Result. Each public suspend call gets a bearer token from
 * tokenProvider, opens an HttpURLConnection on the IO dispatcher, checks the status and hands the
 * body to a parser. Each parser reads a success/data/error envelope into model types. The device
 * list alone goes through a five-second in-memory cache and one shared in-flight request,
 * coordinated by fetchDevicesMutex. Revoking or renaming a device clears that cache so the next
 * list read goes to the network.
 */
package ai.zalberia.app.device

import ai.zalberia.app.core.AppEnvironment
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * tokenProvider is invoked again at the start of every request rather than once, so a provider
 * swapped in through setTokenProvider applies to requests that start afterwards.
 */
class DeviceApiService(
    private val baseUrl: String = AppEnvironment.apiBaseUrl,
    private var tokenProvider: suspend () -> String?
) {
    /**
     * Last successful device list; null means nothing cached, expired or invalidated.
     */
    private var cachedDevices: List<DeviceInfo>? = null
    /**
     * Timestamp from elapsedRealtime, which is monotonic since boot, so wall-clock changes do not
     * affect the TTL; a cache hit needs both this and cachedDevices to be non-null.
     */
    private var cachedDevicesAtElapsedRealtime: Long? = null
    /**
     * Request that concurrent fetchDevices callers join; it is cleared by the completion handler
     * registered in createFetchDevicesRequestLocked.
     */
    private var fetchDevicesInFlight: Deferred<Result<List<DeviceInfo>>>? = null
    /**
     * The shared request runs here rather than in a caller's scope, so a caller that stops
     * awaiting does not cancel it for the others; SupervisorJob keeps one failed child from
     * cancelling the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Mutex is not reentrant; the request coroutine takes it again to store results, so it must
     * not be held while awaiting that request.
     */
    private val fetchDevicesMutex = Mutex()
    /**
     * Example: a list cached at 10_000 ms is served at 15_000 ms (difference 5000, not above the
     * TTL) and dropped at 15_001 ms.
     */
    private val deviceListCacheTtlMillis = 5_000L
    /**
     * Carries either a cache hit or the request out of the lock, so fetchDevices awaits after
     * releasing the mutex and the request can still lock it to write the cache.
     */
    private data class FetchDevicesResolution(
        val cached: List<DeviceInfo>? = null,
        val deferred: Deferred<Result<List<DeviceInfo>>>? = null
    )

    /**
     * Replaces the provider for later requests.
     */
    fun setTokenProvider(provider: suspend () -> String?) {
        tokenProvider = provider
    }

    /**
     * forceRefresh skips both cache checks but still joins an active in-flight request instead of
     * starting a second one; network failures are returned and never cached.
     */
    suspend fun fetchDevices(forceRefresh: Boolean = false): Result<List<DeviceInfo>> {
        if (!forceRefresh) {
            // Lock-free fast path; the same check repeats under the lock below.
            cachedDeviceList()?.let { return Result.success(it) }
        }

        // Concurrent callers share a single in-flight network request.
        val resolution = fetchDevicesMutex.withLock {
            // Rechecked because another caller may have filled the cache while this one waited for
            // the mutex.
            if (!forceRefresh) {
                cachedDeviceList()?.let { cached ->
                    return@withLock FetchDevicesResolution(cached = cached)
                }
            }
            var inFlight = fetchDevicesInFlight
            // A null slot or a deferred that has completed or been cancelled (its completion
            // handler may not have cleared it yet) gets a fresh request; only an active one is
            // reused.
            if (inFlight?.isActive != true) {
                inFlight = createFetchDevicesRequestLocked()
            }

            FetchDevicesResolution(deferred = inFlight)
        }

        resolution.cached?.let { return Result.success(it) }
        // Safe to assert because the lock block always sets one of the two fields.
        val deferred = resolution.deferred!!

        // Awaited outside the lock; all joined callers receive the same Result instance.
        return deferred.await()
    }

    /**
     * Must be called with fetchDevicesMutex held. LAZY start lets the deferred be stored and its
     * completion handler attached before the body begins.
     */
    private fun createFetchDevicesRequestLocked(): Deferred<Result<List<DeviceInfo>>> {
        val requestDeferred = serviceScope.async(start = CoroutineStart.LAZY) {
            val result = fetchDevicesFromNetwork()
            // Failure short-circuits without touching the cache.
            val devices = result.getOrNull() ?: return@async result

            // Cache writes take the same mutex that guards reads inside fetchDevices.
            fetchDevicesMutex.withLock {
                cachedDevices = devices
                cachedDevicesAtElapsedRealtime = SystemClock.elapsedRealtime()
            }

            result
        }

        fetchDevicesInFlight = requestDeferred
        // Completion handlers cannot suspend, so clearing the slot is launched as a coroutine that
        // takes the mutex; the identity check leaves a newer request stored by a later caller
        // untouched.
        requestDeferred.invokeOnCompletion {
            serviceScope.launch {
                fetchDevicesMutex.withLock {
                    if (fetchDevicesInFlight === requestDeferred) {
                        fetchDevicesInFlight = null
                    }
                }
            }
        }
        // Started only after the slot and handler are in place.
        requestDeferred.start()
        return requestDeferred
    }

    // Returns the cached list while it is younger than the TTL; drops it once expired.
    private fun cachedDeviceList(): List<DeviceInfo>? {
        // An entry needs both the list and its timestamp.
        val devices = cachedDevices ?: return null
        val cachedAt = cachedDevicesAtElapsedRealtime ?: return null
        return if ((SystemClock.elapsedRealtime() - cachedAt) <= deviceListCacheTtlMillis) {
            devices
        } else {
            // An expired entry is cleared as soon as it is read.
            cachedDevices = null
            cachedDevicesAtElapsedRealtime = null
            null
        }
    }

    /**
     * Used after a successful revoke or rename so the next fetchDevices call reaches the network.
     */
    private fun invalidateDeviceListCache() {
        cachedDevices = null
        cachedDevicesAtElapsedRealtime = null
    }

    /**
     * runCatching turns a missing token, I/O errors, a non-2xx status and parse errors into a
     * failed Result.
     */
    private suspend fun fetchDevicesFromNetwork(): Result<List<DeviceInfo>> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/device")
            val conn = url.openConnection() as HttpURLConnection

            try {
                conn.apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 15_000
                    readTimeout = 20_000
                }
                val code = conn.responseCode
                // The body is read before the status check; HttpURLConnection's getInputStream
                // throws for statuses of 400 and above, so those failures carry that IOException
                // rather than the message below.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                if (code !in 200..299) {
                    error("Failed to fetch devices (HTTP $code)")
                }
                parseDeviceList(body)
            } finally {
                // Disconnect runs on success and failure alike.
                conn.disconnect()
            }
        }
    }

    /**
     * POSTs {"deviceId": deviceId} and parses ownership status; the device list cache is not
     * touched.
     */
    suspend fun checkDeviceStatus(deviceId: String): Result<DeviceCheckResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/device/check")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
            }
            // Writing and closing the output stream sends the body; responseCode then waits for
            // the reply.
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to check device status (HTTP $code)")
            }
            parseDeviceCheck(body)
        }
    }

    /**
     * Unlike the other calls, this reads errorStream on failure so the server's explanation
     * appears in the message.
     */
    suspend fun revokeDevice(deviceId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/device/$deviceId")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "DELETE"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val code = conn.responseCode
            if (code !in 200..299) {
                val errorBody = conn.errorStream?.bufferedReader()?.use { it.readText() }
                // Example: a 404 with no error body gives "Failed to unbind device (HTTP 404):",
                // since trim drops the trailing space left by the empty body.
                error("Failed to unbind device (HTTP $code): ${errorBody.orEmpty()}".trim())
            }
            // The cache is cleared only after a 2xx response.
            invalidateDeviceListCache()
        }
    }

    /**
     * Returns the name reported in the response's data object, or the requested name when the
     * response has no data object.
     */
    suspend fun updateDeviceName(deviceId: String, displayName: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/devices/$deviceId/name")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PATCH"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val bodyJson = JSONObject().apply { put("displayName", displayName) }
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to rename device (HTTP $code): $body")
            }
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // Cache cleared once the rename succeeds, before the name is returned.
            invalidateDeviceListCache()
            data?.optString("displayName") ?: displayName
        }
    }

    /**
     * GETs the live state of one device; parsing defaults are described in parseStateObject.
     */
    suspend fun fetchDeviceState(deviceId: String): Result<DeviceState> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/devices/$deviceId/state")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to fetch device state (HTTP $code)")
            }
            parseDeviceState(body)
        }
    }

    /**
     * GETs one device's settings; the same parser serves the update call below.
     */
    suspend fun fetchDeviceSettings(deviceId: String): Result<DeviceSettings> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/devices/$deviceId/settings")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to fetch device settings (HTTP $code)")
            }
            parseDeviceSettings(body)
        }
    }

    /**
     * Sends only the sections present in settings (see buildSettingsPayload) and returns the
     * settings as parsed from the server's reply.
     */
    suspend fun updateDeviceSettings(
        deviceId: String,
        settings: DeviceSettings
    ): Result<DeviceSettings> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/devices/$deviceId/settings")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val bodyJson = buildSettingsPayload(settings)
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to update device settings (HTTP $code)")
            }
            parseDeviceSettings(body)
        }
    }

    /**
     * GET and PUT for agent mode share the same endpoint and parser.
     */
    suspend fun fetchAgentMode(): Result<AgentModeData> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/agent/mode")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to fetch agent mode (HTTP $code)")
            }
            parseAgentMode(body)
        }
    }

    /**
     * PUTs {"mode": mode} and returns the agent mode data parsed from the response.
     */
    suspend fun updateAgentMode(mode: String): Result<AgentModeData> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenProvider() ?: error("Missing auth token")
            val url = URL("$baseUrl/api/user/agent/mode")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15_000
                readTimeout = 20_000
            }

            val bodyJson = JSONObject().apply { put("mode", mode) }
            conn.outputStream.use { it.write(bodyJson.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            if (code !in 200..299) {
                error("Failed to update agent mode (HTTP $code)")
            }
            parseAgentMode(body)
        }
    }

    /**
     * A false or missing success flag throws; a missing data object or devices array yields an
     * empty list, and non-object entries are skipped, e.g. [{"id":"a"}, 5] gives one device.
     */
    private fun parseDeviceList(body: String): List<DeviceInfo> {
        val json = JSONObject(body)
        if (!json.optBoolean("success", false)) {
            // A blank or missing message in the error object falls through to the top-level
            // message, then to the default.
            val msg = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message", "Failed to fetch devices")
            error(msg)
        }
        val data = json.optJSONObject("data") ?: return emptyList()
        val devices = data.optJSONArray("devices") ?: JSONArray()
        return buildList {
            for (i in 0 until devices.length()) {
                val obj = devices.optJSONObject(i) ?: continue
                add(parseDevice(obj))
            }
        }
    }

    /**
     * Missing or blank optional strings become null through optStringOrNull; id uses optString
     * directly, so a missing id becomes an empty string.
     */
    private fun parseDevice(obj: JSONObject): DeviceInfo {
        return DeviceInfo(
            id = obj.optString("id"),
            displayName = optStringOrNull(obj, "displayName"),
            status = DeviceStatus.from(obj.optString("status")),
            lastSeenAt = optStringOrNull(obj, "lastSeenAt"),
            createdAt = optStringOrNull(obj, "createdAt"),
            tokenExpiresAt = optStringOrNull(obj, "tokenExpiresAt"),
            hardwareId = optStringOrNull(obj, "hardwareId"),
            xiaozhiDeviceId = optStringOrNull(obj, "xiaozhiDeviceId"),
            xiaozhiAgentId = if (obj.has("xiaozhiAgentId") && !obj.isNull("xiaozhiAgentId")) {
                // Checked with has and isNull first so an absent or null id maps to null rather
                // than optInt's default of 0.
                obj.optInt("xiaozhiAgentId")
            } else {
                null
            },
            activationCode = optStringOrNull(obj, "activationCode"),
            clientId = optStringOrNull(obj, "clientId"),
            boundAt = optStringOrNull(obj, "boundAt"),
            removedAt = optStringOrNull(obj, "removedAt")
        )
    }

    /**
     * Failure messages follow the same error-object, top-level, default fallback chain as
     * parseDeviceList.
     */
    private fun parseDeviceCheck(body: String): DeviceCheckResponse {
        val json = JSONObject(body)
        if (!json.optBoolean("success", false)) {
            val msg = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message", "Failed to check device status")
            error(msg)
        }
        val data = json.optJSONObject("data")
        // A missing data object passes null to DeviceOwnershipStatus.from.
        val status = DeviceOwnershipStatus.from(data?.optString("status"))
        val deviceObj = data?.optJSONObject("device")
        // device is null when the response has no device object.
        val device = deviceObj?.let {
            DeviceCheckDevice(
                id = it.optString("id"),
                displayName = optStringOrNull(it, "displayName"),
                status = DeviceStatus.from(it.optString("status")),
                hardwareId = optStringOrNull(it, "hardwareId"),
                lastSeenAt = optStringOrNull(it, "lastSeenAt"),
                boundAt = optStringOrNull(it, "boundAt")
            )
        }
        return DeviceCheckResponse(status = status, device = device)
    }

    private fun parseDeviceState(body: String): DeviceState {
        val json = JSONObject(body)
        if (!json.optBoolean("success", false)) {
            val msg = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message", "Failed to fetch device state")
            error(msg)
        }
        // A missing data or state object becomes an empty object, giving a DeviceState whose
        // sections are all null.
        val data = json.optJSONObject("data") ?: JSONObject()
        val stateObj = data.optJSONObject("state") ?: JSONObject()
        return parseStateObject(stateObj)
    }

    /**
     * Each section is null when its object is absent; inside a present section, missing numbers
     * default to 0, charging to false and temperature to NaN (optDouble's default).
     */
    private fun parseStateObject(obj: JSONObject): DeviceState {
        val audio = obj.optJSONObject("audio_speaker")?.let {
            DeviceState.AudioSpeaker(volume = it.optInt("volume"))
        }
        val screen = obj.optJSONObject("screen")?.let {
            DeviceState.Screen(
                brightness = it.optInt("brightness"),
                theme = optStringOrNull(it, "theme")
            )
        }
        val battery = obj.optJSONObject("battery")?.let {
            DeviceState.Battery(level = it.optInt("level"), charging = it.optBoolean("charging", false))
        }
        val network = obj.optJSONObject("network")?.let {
            DeviceState.Network(
                type = optStringOrNull(it, "type"),
                ssid = optStringOrNull(it, "ssid"),
                signal = optStringOrNull(it, "signal")
            )
        }
        val chip = obj.optJSONObject("chip")?.let {
            DeviceState.Chip(temperature = it.optDouble("temperature"))
        }
        return DeviceState(audio, screen, battery, network, chip)
    }

    private fun parseDeviceSettings(body: String): DeviceSettings {
        val json = JSONObject(body)
        if (!json.optBoolean("success", false)) {
            val msg = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message", "Failed to fetch device settings")
            error(msg)
        }
        // A missing data or settings object yields a DeviceSettings with all fields null.
        val data = json.optJSONObject("data") ?: JSONObject()
        val settingsObj = data.optJSONObject("settings") ?: JSONObject()
        return parseSettingsObject(settingsObj)
    }

    private fun parseSettingsObject(obj: JSONObject): DeviceSettings {
        val tomato = obj.optJSONObject("tomato")?.let {
            // The JSON key "break" maps to breakMinutes; buildSettingsPayload writes the same key,
            // keeping parse and build symmetric.
            DeviceSettings.Tomato(focus = it.optInt("focus"), breakMinutes = it.optInt("break"))
        }
        val breath = obj.optJSONObject("breath")?.let {
            DeviceSettings.Breath(rhythm = it.optString("rhythm"))
        }
        val sounds = obj.optJSONObject("sounds")?.let {
            DeviceSettings.Sounds(sound = it.optString("sound"))
        }
        val mode = obj.optJSONObject("mode")?.let {
            DeviceSettings.Mode(
                shake = optStringOrNull(it, "shake")
            )
        }
        return DeviceSettings(
            tomato = tomato,
            breath = breath,
            sounds = sounds,
            mode = mode,
            interactive = optStringOrNull(obj, "interactive")
        )
    }

    /**
     * Null sections are left out, e.g. settings with only tomato(25, 5) becomes
     * {"tomato":{"focus":25,"break":5}}.
     */
    private fun buildSettingsPayload(settings: DeviceSettings): JSONObject {
        val obj = JSONObject()
        settings.tomato?.let {
            obj.put(
                "tomato",
                JSONObject().apply {
                    put("focus", it.focus)
                    put("break", it.breakMinutes)
                }
            )
        }
        settings.breath?.let {
            obj.put(
                "breath",
                JSONObject().put("rhythm", it.rhythm)
            )
        }
        settings.sounds?.let {
            obj.put(
                "sounds",
                JSONObject().put("sound", it.sound)
            )
        }
        settings.mode?.let {
            obj.put(
                "mode",
                JSONObject().apply {
                    // JSONObject.put with a null value removes the key, so a null shake sends
                    // "mode":{}.
                    put("shake", it.shake)
                }
            )
        }
        settings.interactive?.let { obj.put("interactive", it) }
        return obj
    }

    /**
     * agentId uses the same has/isNull check as xiaozhiAgentId so absence maps to null rather than
     * 0.
     */
    private fun parseAgentMode(body: String): AgentModeData {
        val json = JSONObject(body)
        if (!json.optBoolean("success", false)) {
            val msg = json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("message", "Failed to fetch agent mode")
            error(msg)
        }
        val data = json.optJSONObject("data") ?: JSONObject()
        return AgentModeData(
            agentId = if (data.has("agentId") && !data.isNull("agentId")) data.optInt("agentId") else null,
            mode = optStringOrNull(data, "mode"),
            llm = optStringOrNull(data, "llm")
        )
    }

    /**
     * optString returns an empty string for a missing key; blank results of either kind become
     * null.
     */
    private fun optStringOrNull(obj: JSONObject, key: String): String? {
        val value = obj.optString(key)
        return value.takeIf { it.isNotBlank() }
    }
}
