package ai.zalberia.app.device.http

import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.bluetooth.BluetoothDevicePayloadCodec
import java.net.HttpURLConnection
import org.json.JSONObject

private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

internal fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) {
    optString(key).takeIf { it.isNotBlank() }
} else {
    null
}

internal fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.optDoubleOrNull(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

internal fun JSONObject.optLongOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null

// Accepts both numeric values and numeric strings.
internal fun JSONObject.optLongFlexible(key: String): Long? = when {
    !has(key) || isNull(key) -> null
    else -> when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }
}

private fun DeviceSettings.normalizedForHttp(): DeviceSettings {
    return mergedWithPhaseOneDefaults()
}

internal fun BluetoothDevicePayloadCodec.encodeSettingsObjectForHttp(
    settings: DeviceSettings
): JSONObject {
    val payload = makePushDeviceSettingsPayload(settings.normalizedForHttp())
    // The JSON body starts after the payload's first byte.
    val json = String(payload.copyOfRange(1, payload.size), Charsets.UTF_8)
    return JSONObject(json).optJSONObject("settings") ?: JSONObject()
}
