/*
 * Writes debug log lines for Bluetooth sessions, commands, snapshots and UI, each under its own
 * tag. Each line can carry a trace context's prefix. It also builds compact summaries of JSON
 * payloads and decoding errors to put in those lines. Every line goes both to Logcat at debug
 * level and to standard output.
 */
package ai.zalberia.app.device.bluetooth

import android.util.Log
import org.json.JSONObject

object BluetoothDeviceLogger {
    private const val SESSION_TAG = "DeviceBLE.Session"
    private const val COMMAND_TAG = "DeviceBLE.Command"
    private const val SNAPSHOT_TAG = "DeviceSnapshot"
    private const val UI_TAG = "DeviceUI"

    fun session(message: String, trace: BluetoothDeviceTraceContext? = null) = log(
        tag = SESSION_TAG,
        message = message,
        trace = trace,
    )

    fun command(message: String, trace: BluetoothDeviceTraceContext? = null) = log(
        tag = COMMAND_TAG,
        message = message,
        trace = trace,
    )

    fun snapshot(message: String, trace: BluetoothDeviceTraceContext? = null) = log(
        tag = SNAPSHOT_TAG,
        message = message,
        trace = trace,
    )

    fun ui(message: String, trace: BluetoothDeviceTraceContext? = null) = log(
        tag = UI_TAG,
        message = message,
        trace = trace,
    )

    /**
     * Describes the payload's shape, not its values: the UTF-8 byte count and the sorted key names
     * of the root, "network" and "settings" objects, with the settings key "chat" left out. For
     * example, {"battery":5} gives "bytes=13 keys=battery networkKeys= hasSettings=false
     * settingsKeys= hasBattery=true hasDeviceTime=false". If parsing fails, only the byte count is
     * reported.
     */
    fun payloadSummary(json: String): String {
        return runCatching {
            val root = JSONObject(json)
            val keys = root.keys().asSequence().toList().sorted()
            val settings = root.optJSONObject("settings")
            val network = root.optJSONObject("network")
            val settingsKeys = settings?.keys()?.asSequence()?.toList()
                ?.filter { it != "chat" }
                ?.sorted()
                .orEmpty()
            val networkKeys = network?.keys()?.asSequence()?.toList()?.sorted().orEmpty()
            val bytes = json.toByteArray(Charsets.UTF_8).size
            "bytes=$bytes keys=${keys.joinToString(",")} " +
                "networkKeys=${networkKeys.joinToString(",")} " +
                "hasSettings=${settings != null} " +
                "settingsKeys=${settingsKeys.joinToString(",")} " +
                "hasBattery=${root.has("battery")} " +
                "hasDeviceTime=${root.has("device_time")}"
        }.getOrElse {
            "payload=non-json bytes=${json.toByteArray(Charsets.UTF_8).size}"
        }
    }

    fun decodingDescription(error: Throwable): String {
        // Falls back to the exception's class name when its message is null or blank. A cause
        // message is appended only when it is not blank.
        val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        val cause = error.cause?.message?.takeIf { it.isNotBlank() }
        return if (cause == null) {
            message
        } else {
            "$message cause=$cause"
        }
    }

    private fun log(
        tag: String,
        message: String,
        trace: BluetoothDeviceTraceContext?,
    ) {
        // Without a trace, the message is logged unchanged.
        val decorated = trace?.let { "${it.prefix} $message" } ?: message
        Log.d(tag, decorated)
        // Echoes the same line to standard output, with the tag in brackets.
        println("[$tag] $decorated")
    }
}
