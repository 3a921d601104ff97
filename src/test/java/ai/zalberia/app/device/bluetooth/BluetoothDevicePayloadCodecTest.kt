/*
 * Checks BluetoothDevicePayloadCodec in both directions. Outgoing commands are one command byte
 * followed by UTF-8 JSON. Incoming state JSON decodes to the same DeviceState whether or not it is
 * wrapped under a state key. Snapshots decoded from live JSON are not marked cached. A snapshot
 * saved to DeviceSnapshotCache and loaded back is marked cached, and it keeps a NaN temperature
 * and has no settings snapshot.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.DeviceState
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothDevicePayloadCodecTest {
    private val codec = BluetoothDevicePayloadCodec()

    /**
     * Skips the leading command byte and parses the rest as JSON; for bytes [6, '{', …, '}'] it
     * reads from index 1 over size − 1 bytes.
     */
    private fun body(payload: ByteArray) = JSONObject(String(payload, 1, payload.size - 1, Charsets.UTF_8))

    @Test
    fun settingsAndTimeCommandsAreACommandByteAndJson() {
        val settings = DeviceSettings(
            tomato = DeviceSettings.Tomato(focus = 30, breakMinutes = 10),
            chat = DeviceSettings.Chat(password = " "),
            mode = DeviceSettings.Mode(shake = "strong"),
            interactive = "free",
        )
        val push = codec.makePushDeviceSettingsPayload(settings)
        assertEquals(6, push[0].toInt())
        // Sent as normalised for BLE: blank chat and shake dropped, interactive moved into mode.
        assertEquals(
            JSONObject("""{"tomato":{"focus":30,"break":10},"mode":{"interactive":"free"}}""").toString(),
            body(push).getJSONObject("settings").toString(),
        )

        // The timestamp passes through unchanged; Asia/Shanghai is eight hours ahead of UTC, so
        // the offset is 8 × 60 = 480 minutes.
        val time = codec.makeUpdateDeviceTimePayload(1_700_000_000_000L, TimeZone.getTimeZone("Asia/Shanghai"))
        assertEquals(8, time[0].toInt())
        val fields = body(time).getJSONObject("time")
        assertEquals(1_700_000_000_000L, fields.getLong("timestamp_ms"))
        assertEquals("Asia/Shanghai", fields.getString("timezone"))
        assertEquals(480, fields.getInt("timezone_offset_minutes"))
    }

    @Test
    fun stateJsonDecodesWrappedOrBareWithSettings() {
        val state = """{"battery":{"level":80,"charging":true},"network":{"type":"wifi","local_ip":"10.0.0.5"},
            "device_time":{"timestamp":123,"timezone":"UTC","timezone_offset":0},"recording_count":3}"""
        val expected = DeviceState(
            battery = DeviceState.Battery(level = 80, charging = true),
            network = DeviceState.Network(type = "wifi", ssid = null, signal = null, localIp = "10.0.0.5"),
            deviceTime = DeviceState.DeviceTime(timestamp = 123, timezone = "UTC", timezoneOffset = 0),
            recordingCount = 3,
        )
        assertEquals(expected, codec.decodeDeviceState("""{"state":$state}"""))
        assertEquals(expected, codec.decodeDeviceState(state))

        val withSettings = JSONObject(state).put("settings", JSONObject("""{"mode":{"interactive":"free"}}"""))
        // BLUETOOTH_LIVE marks a fresh read, so the snapshot is not cached.
        val snapshot = codec.decodeDeviceSnapshot("d1", withSettings.toString(), DeviceSnapshotSource.BLUETOOTH_LIVE)
        assertEquals(expected, snapshot.runtimeState)
        assertFalse(snapshot.isCached)
        // Sections the device left out come from the phase-one defaults.
        assertEquals(
            DeviceSettings.phaseOneDefaults().copy(mode = DeviceSettings.Mode("free"), interactive = "free"),
            snapshot.resolvedSettings,
        )
    }

    @Test
    fun aMissingTemperatureStillCachesTheSnapshot() {
        // An empty chip object still decodes, with the temperature as NaN.
        val snapshot = codec.decodeDeviceSnapshot("d2", """{"chip":{}}""", DeviceSnapshotSource.HTTP_LIVE)
        assertTrue(snapshot.runtimeState.chip!!.temperature.isNaN())

        // Saving and loading back must keep the NaN temperature and mark the loaded snapshot
        // cached; no settings were decoded, so none come back.
        val cache = DeviceSnapshotCache(ApplicationProvider.getApplicationContext(), codec)
        cache.save(snapshot)
        val cached = cache.load("d2")!!
        assertTrue(cached.isCached)
        assertTrue(cached.runtimeState.chip!!.temperature.isNaN())
        assertNull(cached.settingsSnapshot)
    }
}
