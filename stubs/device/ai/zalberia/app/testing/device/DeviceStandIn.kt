// Stand-in for the Zalberia recording device, for the Robolectric host (tests and the start
// harness). Not a rebuild of the device: a plain device written from the app's callers that lets
// the app's code run against it. One device with a hardware id (MAC); over Bluetooth LE it
// advertises ZALBERIA_<suffix> (BluFi Wi-Fi setup, DeviceBluetooth/DeviceGattLink) and
// ZALBERIA_FILE_<suffix> (file/control service and the V2 file transfer); it serves its HTTP API
// on a loopback port (DeviceHttpServer), grants the phone's request for its hotspot and answers
// mDNS while on Wi-Fi (DeviceWifi). Its state (battery, volume, brightness, settings, clock,
// recordings) is its own and changes as the app writes to it.
package ai.zalberia.app.testing.device

import ai.zalberia.app.device.http.DeviceHttpAccessPointAddress
import ai.zalberia.app.device.http.DeviceHttpEndpoint
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Usage: `val device = DeviceStandIn().start()` after the phone's Bluetooth is set up (adapter on,
 * permissions granted), `device.stop()` at the end. Starting points the app's hotspot address
 * setting ([DeviceHttpAccessPointAddress]) at [httpBaseUrl]; stopping restores it. The backend
 * stand-in knows [hardwareId] as unbound until the app binds it.
 */
class DeviceStandIn(
    val hardwareId: String = "AA:BB:CC:DD:12:34",
    /** The Wi-Fi network in the device's reach and its password: BluFi joins it only with this password. */
    val wifiSsid: String = "Zalberia-Home",
    val wifiPassword: String = "stand-in-wifi",
    val clientId: String = "stand-in-client-${hardwareId.filter(Char::isLetterOrDigit).takeLast(4).lowercase()}",
    /** Whether the device has already joined [wifiSsid] (a device set up earlier); BluFi joins it otherwise. */
    onWifi: Boolean = true,
) {
    val suffix: String = hardwareId.uppercase().replace(":", "").replace("-", "").takeLast(4)
    val bluFiName = "ZALBERIA_$suffix"
    val fileServiceName = "ZALBERIA_FILE_$suffix"
    val hotspotSsid = "ZALBERIA_$suffix"

    /** Off: the device's HTTP server drops every request, its hotspot and mDNS go quiet. */
    @Volatile
    var httpEnabled = true

    /** Off: no advertising, connections fail, open links drop. */
    @Volatile
    var bleEnabled = true
        set(value) {
            field = value
            if (!value) bluetooth?.dropAll()
        }

    @Volatile var batteryLevel = 87
    @Volatile var charging = false
    @Volatile var volume = 60
    @Volatile var brightness = 70
    @Volatile var temperature = 41.5

    /** Times the app ended a transfer session (BLE END_TRANSFER or POST /api/transfers/end). */
    @Volatile
    var endTransferCount = 0
        private set

    val httpBaseUrl: String get() = "http://127.0.0.1:$httpPort"

    internal val httpPort: Int get() = checkNotNull(http) { "device not started" }.port

    @Volatile
    internal var stationSsid: String? = wifiSsid.takeIf { onWifi }
    private var settings = JSONObject(
        """{"tomato":{"focus":25,"break":5},"breath":{"rhythm":"4-7-8"},"sounds":{"sound":"Rain"},""" +
            """"mode":{"interactive":"focus","shake":"off"}}""",
    )
    // The device's clock runs 90 minutes behind in UTC until the app sets it.
    private var clockOffsetMillis = -90 * 60_000L
    private var timezone = "UTC"
    private var timezoneOffsetMinutes = 0
    private var uploadedCount = 0
    private var session = 0
    private var dropsLeft = 0
    private var dropAfterBytes = 0
    private val recordings = LinkedHashMap<String, DeviceRecording>()
    private var recordingNumber = 0
    private lateinit var storage: File
    private var previousHttpAddress: DeviceHttpEndpoint? = null
    internal lateinit var radio: ScheduledExecutorService
        private set
    private var http: DeviceHttpServer? = null
    private var bluetooth: DeviceBluetooth? = null

    /** Makes [recordings] recordings of its own, then serves HTTP, advertises and watches the air. */
    fun start(recordings: Int = 3): DeviceStandIn {
        storage = Files.createTempDirectory("zalberia-device-$suffix").toFile()
        // Made ten minutes apart, the last ten minutes ago.
        repeat(recordings) { record(durationMs = 1_200 + 400 * it, agoSeconds = 600L * (recordings - it)) }
        radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "device-stand-in-$suffix").apply { isDaemon = true } }
        http = DeviceHttpServer(this).also { it.start() }
        previousHttpAddress = DeviceHttpAccessPointAddress.endpoint
        DeviceHttpAccessPointAddress.endpoint = DeviceHttpEndpoint("127.0.0.1", httpPort)
        bluetooth = DeviceBluetooth(this).also { it.start() }
        DeviceWifi(this).start()
        return this
    }

    fun stop() {
        bluetooth?.stop()
        if (::radio.isInitialized) {
            // Lets the dropped links tell the app (a task, then the callbacks it posts), then ends the radio.
            repeat(2) { runCatching { radio.submit {}.get(2, TimeUnit.SECONDS) } }
            radio.shutdownNow()
        }
        http?.stop()
        previousHttpAddress?.let { DeviceHttpAccessPointAddress.endpoint = it }
        if (::storage.isInitialized) storage.deleteRecursively()
    }

    /** Records a new tone of [durationMs] and returns its file name. */
    fun addRecording(durationMs: Int = 1_500): String = record(durationMs, agoSeconds = 0)

    @Synchronized
    private fun record(durationMs: Int, agoSeconds: Long): String {
        recordingNumber++
        val file = File(storage, "REC_%04d.wav".format(recordingNumber))
        val recordedAt = clockMillis() / 1000 - agoSeconds
        val recording = DeviceRecording.record(file, durationMs, 220.0 + 110 * recordingNumber, recordedAt)
        recordings[recording.name] = recording
        return recording.name
    }

    /** A locked file is still being written: listed, but download and delete are refused. */
    fun lockFile(name: String, locked: Boolean = true) {
        checkNotNull(recording(name)) { "no recording $name" }.locked = locked
    }

    /** The next [times] Bluetooth downloads lose the link after [afterBytes] bytes of file data. */
    @Synchronized
    fun dropBleTransfer(afterBytes: Int = 2_048, times: Int = 1) {
        dropAfterBytes = afterBytes
        dropsLeft = times
    }

    @Synchronized
    fun fileNames(): List<String> = recordings.keys.toList()

    @Synchronized
    fun recording(name: String): DeviceRecording? = recordings[name]

    @Synchronized
    fun settings(): JSONObject = JSONObject(settings.toString())

    @Synchronized
    internal fun nextSession(): Int = (++session) and 0xFFFF

    @Synchronized
    internal fun takeDrop(): Int? = if (dropsLeft > 0) dropAfterBytes.also { dropsLeft-- } else null

    internal fun clockMillis(): Long = System.currentTimeMillis() + clockOffsetMillis

    /** The device state as both transports report it; over Bluetooth it carries the settings too. */
    @Synchronized
    internal fun stateJson(withSettings: Boolean): JSONObject = JSONObject()
        .put("audio_speaker", JSONObject().put("volume", volume))
        .put("screen", JSONObject().put("brightness", brightness).put("theme", "dark"))
        .put("battery", JSONObject().put("level", batteryLevel).put("charging", charging))
        .put("network", networkJson())
        .put("chip", JSONObject().put("temperature", temperature))
        .put(
            "device_time",
            JSONObject().put("timestamp", clockMillis()).put("timezone", timezone).put("timezone_offset", timezoneOffsetMinutes),
        )
        .put("recording_count", recordings.size)
        .put("uploaded_count", uploadedCount)
        .apply { if (withSettings) put("settings", settings()) }

    private fun networkJson(): JSONObject = stationSsid?.let {
        JSONObject().put("type", "wifi").put("ssid", it).put("signal", "-52").put("local_ip", "127.0.0.1")
    } ?: JSONObject().put("type", "none")

    /** Takes each settings section the app sends in place of the device's own. */
    @Synchronized
    internal fun applySettings(update: JSONObject) {
        update.keys().forEach { settings.put(it, update.get(it)) }
    }

    @Synchronized
    internal fun setClock(timestampMs: Long, offsetMinutes: Int, zone: String?) {
        clockOffsetMillis = timestampMs - System.currentTimeMillis()
        timezoneOffsetMinutes = offsetMinutes
        timezone = zone ?: timezone
    }

    internal enum class Outcome { DONE, NOT_FOUND, LOCKED }

    /** The phone has the file: the device deletes it. */
    @Synchronized
    internal fun completeDownload(name: String): Outcome {
        val recording = recordings[name] ?: return Outcome.NOT_FOUND
        if (recording.locked) return Outcome.LOCKED
        recordings.remove(name)
        recording.file.delete()
        uploadedCount++
        return Outcome.DONE
    }

    @Synchronized
    internal fun endTransfer() {
        endTransferCount++
    }

    /** BluFi station setup: joins [wifiSsid] when given its password. Returns the BluFi end reason, or null when joined. */
    @Synchronized
    internal fun joinWifi(ssid: String, password: String): Int? = when {
        ssid != wifiSsid -> 201
        password != wifiPassword -> 15
        else -> null.also { stationSsid = ssid }
    }
}
