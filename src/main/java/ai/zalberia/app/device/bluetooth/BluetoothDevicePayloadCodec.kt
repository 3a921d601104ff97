/*
 * Converts device state and settings between org.json objects and the DeviceState, DeviceSettings,
 * DeviceSnapshot and DeviceSettingsDraft models for three uses: parsing JSON received over
 * Bluetooth, building byte command payloads to send, and persisting snapshots and drafts as
 * strings. The public methods all go through parseStateObject, buildStateObject,
 * parseSettingsObject and buildSettingsObject, so renaming a key there changes both the wire
 * format and the cache format. The class keeps no state; its only other inputs are the system
 * clock and the default time zone, used as defaults. The cache decoders turn any failure into
 * null, while the Bluetooth decoders let JSONException propagate.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.DeviceState
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.TimeZone

class BluetoothDevicePayloadCodec {
    /**
     * Reads runtime state from the top level of the document and settings from its nested
     * "settings" object. fetchedAtMillis is stamped with the clock at decode time, not read from
     * the payload. If "settings" is missing, settingsSnapshot is null.
     */
    fun decodeDeviceSnapshot(
        deviceId: String,
        json: String,
        source: DeviceSnapshotSource
    ): DeviceSnapshot {
        val root = JSONObject(json)
        return DeviceSnapshot(
            deviceId = deviceId,
            runtimeState = parseStateObject(root),
            settingsSnapshot = root.optJSONObject("settings")?.let(::parseSettingsObject),
            fetchedAtMillis = System.currentTimeMillis(),
            source = source
        )
    }

    fun decodeDeviceState(json: String): DeviceState {
        val root = JSONObject(json)
        // Accepts both a wrapped {"state":{...}} and a bare state object. If "state" exists but is
        // not an object, optJSONObject gives null and the root itself is parsed.
        return parseStateObject(root.optJSONObject("state") ?: root)
    }

    fun decodeDeviceSettings(json: String): DeviceSettings {
        val root = JSONObject(json)
        // Same wrapped-or-bare rule as decodeDeviceState, keyed on "settings".
        return parseSettingsObject(root.optJSONObject("settings") ?: root)
    }

    fun makePushDeviceSettingsPayload(settings: DeviceSettings): ByteArray {
        // Settings pass through normalizedForBle before serialization, so the bytes sent can
        // differ from the settings the caller passed in.
        val payload = JSONObject().put("settings", buildSettingsObject(settings.normalizedForBle()))
        return buildCommandPayload(6, payload)
    }

    fun makeUpdateDeviceTimePayload(
        nowMillis: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): ByteArray {
        val payload = JSONObject().put(
            "time",
            JSONObject()
                .put("timestamp_ms", nowMillis)
                .put("timezone", timeZone.id)
                .put("timezone_offset_minutes", timeZone.getOffset(nowMillis) / 60_000)
        )
        return buildCommandPayload(8, payload)
    }

    /**
     * The source is stored by enum name so decodeCachedSnapshot can restore it with valueOf. A
     * null settingsSnapshot goes to JSONObject.put as null, which leaves the key out, and decoding
     * reads that back as null.
     */
    fun encodeCachedSnapshot(snapshot: DeviceSnapshot): String {
        return JSONObject()
            .put("deviceId", snapshot.deviceId)
            .put("fetchedAtMillis", snapshot.fetchedAtMillis)
            .put("source", snapshot.source.name)
            .put("runtimeState", buildStateObject(snapshot.runtimeState))
            .put("settings", snapshot.settingsSnapshot?.let(::buildSettingsObject))
            .toString()
    }

    fun decodeCachedSnapshot(deviceId: String, raw: String): DeviceSnapshot? {
        // Any exception, such as malformed JSON, yields null instead of propagating.
        return runCatching {
            val root = JSONObject(raw)
            DeviceSnapshot(
                deviceId = root.optString("deviceId").ifBlank { deviceId },
                runtimeState = parseStateObject(root.optJSONObject("runtimeState") ?: JSONObject()),
                settingsSnapshot = root.optJSONObject("settings")?.let(::parseSettingsObject),
                fetchedAtMillis = root.optLong("fetchedAtMillis", System.currentTimeMillis()),
                source = runCatching {
                    // A missing or unknown name makes valueOf throw IllegalArgumentException,
                    // which maps to BLUETOOTH_CACHE.
                    DeviceSnapshotSource.valueOf(root.optString("source"))
                }.getOrDefault(DeviceSnapshotSource.BLUETOOTH_CACHE)
            )
        }.getOrNull()
    }

    fun encodeSettingsDraft(draft: DeviceSettingsDraft): String {
        return JSONObject()
            .put("deviceId", draft.deviceId)
            .put("updatedAtMillis", draft.updatedAtMillis)
            .put("settings", buildSettingsObject(draft.settings))
            .toString()
    }

    /**
     * Mirrors encodeSettingsDraft. A missing timestamp defaults to now, and a missing settings
     * object yields settings with every section null.
     */
    fun decodeSettingsDraft(deviceId: String, raw: String): DeviceSettingsDraft? {
        return runCatching {
            val root = JSONObject(raw)
            DeviceSettingsDraft(
                deviceId = root.optString("deviceId").ifBlank { deviceId },
                settings = parseSettingsObject(root.optJSONObject("settings") ?: JSONObject()),
                updatedAtMillis = root.optLong("updatedAtMillis", System.currentTimeMillis())
            )
        }.getOrNull()
    }

    // One command byte followed by the UTF-8 encoded JSON body.
    private fun buildCommandPayload(prefix: Int, payload: JSONObject): ByteArray {
        val json = payload.toString().toByteArray(StandardCharsets.UTF_8)
        // Layout is [prefix][UTF-8 JSON]. For example, prefix 8 with the 7-byte body {"a":1} gives
        // an 8-byte array. toByte keeps only the low 8 bits of prefix.
        return ByteArray(1 + json.size).also { data ->
            data[0] = prefix.toByte()
            System.arraycopy(json, 0, data, 1, json.size)
        }
    }

    /**
     * Each section is null only when its object is absent. Fields inside a present section fall
     * back to optInt or optLong defaults of 0, or to null for strings, so missing and zero look
     * the same.
     */
    private fun parseStateObject(root: JSONObject): DeviceState {
        return DeviceState(
            audioSpeaker = root.optJSONObject("audio_speaker")?.let {
                DeviceState.AudioSpeaker(volume = it.optInt("volume"))
            },
            screen = root.optJSONObject("screen")?.let {
                DeviceState.Screen(
                    brightness = it.optInt("brightness"),
                    theme = it.optStringOrNull("theme")
                )
            },
            battery = root.optJSONObject("battery")?.let {
                DeviceState.Battery(
                    level = it.optInt("level"),
                    charging = it.optBoolean("charging", false)
                )
            },
            network = root.optJSONObject("network")?.let {
                DeviceState.Network(
                    type = it.optStringOrNull("type"),
                    ssid = it.optStringOrNull("ssid"),
                    signal = it.optStringOrNull("signal"),
                    localIp = it.optStringOrNull("localIp") ?: it.optStringOrNull("local_ip")
                )
            },
            chip = root.optJSONObject("chip")?.let {
                // optDouble yields NaN when temperature is missing; buildStateObject then leaves
                // the key out, as JSON has no NaN.
                DeviceState.Chip(temperature = it.optDouble("temperature"))
            },
            deviceTime = root.optJSONObject("device_time")?.let {
                DeviceState.DeviceTime(
                    timestamp = it.optLong("timestamp"),
                    timezone = it.optStringOrNull("timezone").orEmpty(),
                    timezoneOffset = it.optInt("timezone_offset", 0)
                )
            },
            recordingCount = root.optIntOrNull("recording_count"),
            uploadedCount = root.optIntOrNull("uploaded_count")
        )
    }

    /**
     * Key names must match parseStateObject so cached snapshots read back. Null strings such as
     * theme go to put as null, so their keys are omitted. Blank strings are written but read back
     * as null.
     */
    private fun buildStateObject(state: DeviceState): JSONObject {
        val root = JSONObject()
        state.audioSpeaker?.let {
            root.put("audio_speaker", JSONObject().put("volume", it.volume))
        }
        state.screen?.let {
            root.put(
                "screen",
                JSONObject()
                    .put("brightness", it.brightness)
                    .put("theme", it.theme)
            )
        }
        state.battery?.let {
            root.put(
                "battery",
                JSONObject()
                    .put("level", it.level)
                    .put("charging", it.charging)
            )
        }
        state.network?.let {
            root.put(
                "network",
                JSONObject()
                    .put("type", it.type)
                    .put("ssid", it.ssid)
                    .put("signal", it.signal)
                    .put("local_ip", it.localIp)
            )
        }
        state.chip?.let {
            root.put("chip", JSONObject().apply { if (!it.temperature.isNaN()) put("temperature", it.temperature) })
        }
        state.deviceTime?.let {
            root.put(
                "device_time",
                JSONObject()
                    .put("timestamp", it.timestamp)
                    .put("timezone", it.timezone)
                    .put("timezone_offset", it.timezoneOffset)
            )
        }
        state.recordingCount?.let { root.put("recording_count", it) }
        state.uploadedCount?.let { root.put("uploaded_count", it) }
        return root
    }

    /**
     * Top-level password and interactive are separate from chat.password and mode.interactive;
     * each is read from its own key.
     */
    private fun parseSettingsObject(root: JSONObject): DeviceSettings {
        return DeviceSettings(
            tomato = root.optJSONObject("tomato")?.let {
                DeviceSettings.Tomato(
                    focus = it.optInt("focus"),
                    breakMinutes = it.optInt("break")
                )
            },
            breath = root.optJSONObject("breath")?.let {
                DeviceSettings.Breath(rhythm = it.optStringOrNull("rhythm").orEmpty())
            },
            sounds = root.optJSONObject("sounds")?.let {
                DeviceSettings.Sounds(sound = it.optStringOrNull("sound").orEmpty())
            },
            chat = root.optJSONObject("chat")?.let {
                DeviceSettings.Chat(password = it.optStringOrNull("password"))
            },
            chip = root.optJSONObject("chip")?.let {
                DeviceSettings.ChipSettings(tempWarning = it.optDoubleOrNull("temp_warning"))
            },
            main = root.optJSONObject("main")?.let { json ->
                json.optStringOrNull("background")?.let { DeviceSettings.Main(background = it) }
            },
            mode = root.optJSONObject("mode")?.let {
                DeviceSettings.Mode(
                    interactive = it.optStringOrNull("interactive"),
                    shake = it.optStringOrNull("shake")
                )
            },
            password = root.optStringOrNull("password"),
            interactive = root.optStringOrNull("interactive")
        )
    }

    /**
     * Key names must match parseSettingsObject. A null tempWarning is omitted by put and read back
     * as null through optDoubleOrNull, so chip survives a round trip unchanged.
     */
    internal fun buildSettingsObject(settings: DeviceSettings): JSONObject {
        val root = JSONObject()
        settings.tomato?.let {
            root.put(
                "tomato",
                JSONObject()
                    .put("focus", it.focus)
                    .put("break", it.breakMinutes)
            )
        }
        settings.breath?.let {
            root.put("breath", JSONObject().put("rhythm", it.rhythm))
        }
        settings.sounds?.let {
            root.put("sounds", JSONObject().put("sound", it.sound))
        }
        settings.chat?.let {
            root.put("chat", JSONObject().put("password", it.password))
        }
        settings.chip?.let {
            root.put("chip", JSONObject().put("temp_warning", it.tempWarning))
        }
        settings.main?.let {
            root.put("main", JSONObject().put("background", it.background))
        }
        settings.mode?.let {
            root.put(
                "mode",
                JSONObject()
                    .put("interactive", it.interactive)
                    .put("shake", it.shake)
            )
        }
        settings.password?.let { root.put("password", it) }
        settings.interactive?.let { root.put("interactive", it) }
        return root
    }

    private fun JSONObject.optStringOrNull(name: String): String? {
        // Missing, empty and whitespace-only values all map to null.
        return optString(name).takeIf { it.isNotBlank() }
    }

    private fun JSONObject.optIntOrNull(name: String): Int? {
        // Separates absent or JSON null from a real 0, which optInt alone cannot do.
        return if (!has(name) || isNull(name)) null else optInt(name)
    }

    private fun JSONObject.optDoubleOrNull(name: String): Double? {
        // Same absent-versus-value rule for doubles, so a missing temp_warning stays null instead
        // of NaN.
        return if (!has(name) || isNull(name)) null else optDouble(name)
    }
}
