/*
 * Talks to a device over HTTP. Every public suspend method moves to Dispatchers.IO. All of them
 * except downloadFile go through requestJson, which opens a connection with openConnection,
 * returns the body only for 2xx, and turns every other outcome into a DeviceHttpException.
 * Settings are decoded and encoded through the Bluetooth payload codec and pass through
 * mergedWithPhaseOneDefaults on both read and write. downloadFile streams a device file into a
 * temp file in the cache directory, reporting fractional progress, and deletes that file on any
 * failure. The JSON extensions at the bottom treat an absent key and a JSON null alike as null.
 */
package ai.zalberia.app.device.http

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.bluetooth.BluetoothDevicePayloadCodec
import ai.zalberia.app.device.bluetooth.DeviceSnapshot
import ai.zalberia.app.device.bluetooth.DeviceSnapshotSource

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class DeviceHttpClient(
    context: Context,
    private val codec: BluetoothDevicePayloadCodec = BluetoothDevicePayloadCodec(),
) {
    /**
     * Used only to reach cacheDir when downloadFile creates its temp file.
     */
    private val appContext = context.applicationContext

    /**
     * Succeeds only when /api/status answers 2xx; the body is read and discarded, and failures
     * surface as DeviceHttpException.
     */
    suspend fun probe(resolved: ResolvedDeviceHttpEndpoint) = withContext(Dispatchers.IO) {
        requestJson(resolved, path = "/api/status", method = "GET")
        Unit
    }

    suspend fun fetchSnapshot(
        device: DeviceInfo,
        resolved: ResolvedDeviceHttpEndpoint,
    ): DeviceSnapshot = withContext(Dispatchers.IO) {
        val stateBody = requestJson(resolved, path = "/api/device/state", method = "GET")
        // A failing settings request is swallowed so the snapshot is still built without a
        // settings key, while a failing state request propagates.
        val settingsOnBody = runCatching { fetchSettings(resolved) }.getOrNull()
        val responseRoot = JSONObject(stateBody)
        // The device may wrap the state under "state" or send it bare; a present but non-object
        // "state" becomes an empty object.
        val canonical = if (responseRoot.has("state")) {
            responseRoot.optJSONObject("state") ?: JSONObject()
        } else {
            responseRoot
        }
        // Copying through toString gives an object independent of responseRoot, so the settings
        // put below never touches the parsed response.
        val merged = JSONObject(canonical.toString())
        if (settingsOnBody != null) {
            // Overrides any "settings" key from the state with the same HTTP encoding pushSettings
            // sends.
            merged.put("settings", codec.encodeSettingsObjectForHttp(settingsOnBody))
        }
        codec.decodeDeviceSnapshot(device.id, merged.toString(), DeviceSnapshotSource.HTTP_LIVE)
    }

    suspend fun fetchSettings(
        resolved: ResolvedDeviceHttpEndpoint,
    ): DeviceSettings = withContext(Dispatchers.IO) {
        // Passing decoded settings through mergedWithPhaseOneDefaults, as pushSettings does before
        // encoding, keeps reads and writes normalised alike.
        val settings = codec.decodeDeviceSettings(
            requestJson(resolved, path = "/api/settings", method = "GET"),
        ).mergedWithPhaseOneDefaults()
        settings
    }

    suspend fun pushSettings(
        settings: DeviceSettings,
        resolved: ResolvedDeviceHttpEndpoint,
    ) = withContext(Dispatchers.IO) {
        // encodeSettingsObjectForHttp calls normalizedForHttp, which calls
        // mergedWithPhaseOneDefaults again, so the merge runs twice on this path.
        val body = codec.encodeSettingsObjectForHttp(settings.mergedWithPhaseOneDefaults())
        requestJson(
            resolved,
            path = "/api/settings",
            method = "POST",
            body = body.toString(),
        )
        Unit
    }

    suspend fun syncTime(
        resolved: ResolvedDeviceHttpEndpoint,
        nowMillis: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ) = withContext(Dispatchers.IO) {
        // getOffset gives milliseconds for that instant, daylight saving included, and integer
        // division truncates toward zero: UTC+5:30 gives 19_800_000 / 60_000 = 330, UTC-3:30 gives
        // -210.
        val body = JSONObject()
            .put("timestamp_ms", nowMillis)
            .put("timezone_offset_minutes", timeZone.getOffset(nowMillis) / 60_000)
        requestJson(
            resolved,
            path = "/api/device/time",
            method = "POST",
            body = body.toString(),
        )
        Unit
    }

    suspend fun fetchFiles(
        resolved: ResolvedDeviceHttpEndpoint,
        offset: Int = 0,
        limit: Int = 50,
    ): DeviceHttpFileListResult = withContext(Dispatchers.IO) {
        val path = "/api/files?offset=$offset&limit=$limit"
        val body = requestJson(resolved, path = path, method = "GET")
        val root = JSONObject(body)
        // A missing status counts as success; only an explicit non-"success" value fails the call.
        val status = root.optString("status", "success")
        if (!status.equals("success", ignoreCase = true)) {
            val message = root.optString("message", "Device returned failure status")
            throw DeviceHttpException.InvalidResponse(message)
        }
        val filesJson = root.optJSONArray("files")
        val files = buildList {
            if (filesJson != null) {
                for (index in 0 until filesJson.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    val item = filesJson.optJSONObject(index) ?: continue
                    add(parseFileEntry(item))
                }
            }
        }
        // statusCode is fixed at 200 because requestJson returns only on 2xx. offset falls back to
        // the requested value, and total stays null when the device omits it.
        DeviceHttpFileListResult(
            requestUrl = resolved.endpoint.baseUrl + path,
            statusCode = 200,
            rawBody = body,
            files = files,
            offset = root.optInt("offset", offset),
            total = root.optIntOrNull("total"),
            hasMore = root.optBoolean("has_more", false),
        )
    }

    suspend fun downloadFile(
        resolved: ResolvedDeviceHttpEndpoint,
        fileName: String,
        expectedSizeBytes: Long? = null,
        onProgress: suspend (Double) -> Unit = {},
    ): DeviceHttpDownloadResult = withContext(Dispatchers.IO) {
        // The check runs on the trimmed name, but the untrimmed name is what gets encoded into the
        // path.
        validateFileName(fileName)
        // URLEncoder form-encodes spaces as "+", and the replace turns them into path-style "%20":
        // "rec 01.wav" becomes "rec+01.wav", then "rec%2001.wav". A literal "+" was already "%2B",
        // so it is unaffected.
        val encoded = URLEncoder.encode(fileName, Charsets.UTF_8.name()).replace("+", "%20")
        val path = "/$encoded"
        // Created before any request, so the catch below must delete it whatever fails.
        val tempFile = File.createTempFile("zalberia-http-", "-${sanitizeFileName(fileName)}", appContext.cacheDir)

        try {
            onProgress(0.0)
            val connection = openConnection(resolved, path = path, method = "GET")
            try {
                // Overrides the JSON Accept header from openConnection; that is possible because a
                // bodyless GET has not connected yet, and reading responseCode is what connects.
                connection.setRequestProperty("Accept", "*/*")
                val statusCode = connection.responseCode
                if (statusCode !in 200..299) {
                    throw mapDownloadFailure(statusCode, readErrorBody(connection))
                }

                // Content-Length is -1 when unknown, so the caller's size is the fallback. If
                // neither is positive, only 0.0 and 1.0 are reported. With 4096 of 16384 bytes
                // written, progress is 0.25, and coerceIn holds it at 1.0 if the device sends more
                // than announced.
                val totalBytes = connection.contentLengthLong.takeIf { it > 0 }
                    ?: expectedSizeBytes?.takeIf { it > 0 }
                var writtenBytes = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            writtenBytes += read
                            if (totalBytes != null) {
                                onProgress((writtenBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0))
                            }
                        }
                    }
                }
            } finally {
                // Runs even when mapDownloadFailure throws, so the connection is released on error
                // statuses too.
                connection.disconnect()
            }
            onProgress(1.0)
            DeviceHttpDownloadResult(localFile = tempFile)
        } catch (error: Throwable) {
            tempFile.delete()
            if (error is IOException) throw DeviceHttpException.NetworkFailure(error)
            throw error
        }
    }

    suspend fun markDownloadCompleted(
        resolved: ResolvedDeviceHttpEndpoint,
        fileName: String,
    ) = withContext(Dispatchers.IO) {
        validateFileName(fileName)
        val encoded = URLEncoder.encode(fileName, Charsets.UTF_8.name()).replace("+", "%20")
        // Sends DELETE on the download-complete path with the same encoding as downloadFile.
        requestJson(
            resolved,
            path = "/api/files/download-complete/$encoded",
            method = "DELETE",
        )
        Unit
    }

    suspend fun endTransfer(
        resolved: ResolvedDeviceHttpEndpoint,
    ) = withContext(Dispatchers.IO) {
        requestJson(
            resolved,
            path = "/api/transfers/end",
            method = "POST",
        )
        Unit
    }

    suspend fun fetchCurrentTransfer(
        resolved: ResolvedDeviceHttpEndpoint,
    ): DeviceHttpTransferSnapshot? = withContext(Dispatchers.IO) {
        val root = JSONObject(
            requestJson(
                resolved,
                path = "/api/transfers/current",
                method = "GET",
            ),
        )
        // A missing or null "transfer" object means there is no current transfer, and each field
        // below is individually nullable.
        val transfer = root.optJSONObject("transfer") ?: return@withContext null
        DeviceHttpTransferSnapshot(
            filename = transfer.optStringOrNull("filename"),
            progress = transfer.optDoubleOrNull("progress"),
            totalSize = transfer.optLongOrNull("total_size"),
            currentSize = transfer.optLongOrNull("current_size"),
        )
    }

    /**
     * name is "" when absent, and size is 0 when missing or unparseable. The two time fields
     * accept numbers or numeric strings.
     */
    private fun parseFileEntry(raw: JSONObject): DeviceHttpFileEntry {
        return DeviceHttpFileEntry(
            name = raw.optString("name"),
            type = raw.optString("type", "file"),
            size = raw.optLongFlexible("size") ?: 0,
            locked = raw.optBoolean("locked", false),
            modifiedTimeSeconds = raw.optLongFlexible("modified_time"),
            recordingTimeSeconds = raw.optLongFlexible("recording_time"),
            durationMs = raw.optIntOrNull("duration_ms"),
            sampleRate = raw.optIntOrNull("sample_rate"),
            crc32 = raw.optStringOrNull("crc32"),
        )
    }

    /**
     * Uses resolved.network's openConnection when a network is present, otherwise the URL's own.
     * Timeouts are 5 s to connect and 180 s to read.
     */
    private fun openConnection(
        resolved: ResolvedDeviceHttpEndpoint,
        path: String,
        method: String,
        body: String? = null,
    ): HttpURLConnection {
        val url = URL(resolved.endpoint.baseUrl + path)
        val connection = resolved.network?.openConnection(url)
            ?: url.openConnection()
        return (connection as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5_000
            readTimeout = 180_000
            setRequestProperty("Accept", "application/json")
            // Writing the body here starts the request, so callers cannot add headers afterwards;
            // only bodyless connections get extra headers, as in downloadFile.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    private fun requestJson(
        resolved: ResolvedDeviceHttpEndpoint,
        path: String,
        method: String,
        body: String? = null,
    ): String {
        return try {
            val connection = openConnection(resolved, path = path, method = method, body = body)
            try {
                val statusCode = connection.responseCode
                // A 2xx body is read from inputStream, any other from the error stream, so the
                // device's error JSON can supply the message.
                val responseBody = if (statusCode in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    readErrorBody(connection)
                }
                if (statusCode !in 200..299) {
                    throw DeviceHttpException.ServerError(
                        statusCode = statusCode,
                        message = parseErrorMessage(responseBody) ?: "HTTP $statusCode",
                    )
                }
                responseBody
            } finally {
                connection.disconnect()
            }
        } catch (error: DeviceHttpException) {
            throw error
        } catch (error: Throwable) {
            throw DeviceHttpException.NetworkFailure(error)
        }
    }

    private fun readErrorBody(connection: HttpURLConnection): String {
        // errorStream is null when the server sent no error body, so inputStream is the fallback;
        // if both are null, the result is "".
        val stream = connection.errorStream ?: connection.inputStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    private fun parseErrorMessage(body: String): String? {
        // A blank body, non-JSON text, or a missing or blank "message" all yield null, and callers
        // then fall back to "HTTP <code>".
        if (body.isBlank()) return null
        return runCatching { JSONObject(body).optStringOrNull("message") }.getOrNull()
    }

    private fun mapDownloadFailure(statusCode: Int, body: String): Throwable {
        val message = parseErrorMessage(body) ?: "HTTP $statusCode"
        // 404 and 409 map to dedicated exception types that carry no message; every other status
        // keeps the parsed message.
        return when (statusCode) {
            404 -> DeviceHttpException.FileNotFound()
            409 -> DeviceHttpException.FileLocked()
            else -> DeviceHttpException.ServerError(statusCode, message)
        }
    }

    /**
     * Rejects empty names and any name that could leave the root path through "/", "\\" or "..".
     */
    private fun validateFileName(fileName: String) {
        val trimmed = fileName.trim()
        if (
            trimmed.isEmpty() ||
            trimmed.contains("/") ||
            trimmed.contains("\\") ||
            trimmed.contains("..")
        ) {
            throw DeviceHttpException.InvalidResponse("Invalid device file name")
        }
    }

    private fun sanitizeFileName(raw: String): String {
        // Order matters: "a/../b" becomes "a_.._b" and then "a___b". A name that is blank after
        // trimming becomes "audio".
        return raw
            .replace("\\", "_")
            .replace("/", "_")
            .replace("..", "_")
            .trim()
            .ifEmpty { "audio" }
    }
}

private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

internal fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) {
    // A blank string counts as absent.
    optString(key).takeIf { it.isNotBlank() }
} else {
    null
}

/**
 * A present value that cannot be read as a number yields 0 rather than null.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.optDoubleOrNull(key: String): Double? = if (has(key) && !isNull(key)) optDouble(key) else null

internal fun JSONObject.optLongOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null

// Accepts both numeric values and numeric strings.
internal fun JSONObject.optLongFlexible(key: String): Long? = when {
    // A number like 12.9 truncates to 12, but the string "12.9" gives null, because toLongOrNull
    // accepts only whole numbers.
    !has(key) || isNull(key) -> null
    else -> when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }
}

/**
 * Delegates to mergedWithPhaseOneDefaults, the only normalisation HTTP settings get here.
 */
private fun DeviceSettings.normalizedForHttp(): DeviceSettings {
    return mergedWithPhaseOneDefaults()
}

internal fun BluetoothDevicePayloadCodec.encodeSettingsObjectForHttp(
    settings: DeviceSettings
): JSONObject {
    // Only the Bluetooth command payload is normalized for Bluetooth (no shake); HTTP keeps it.
    return buildSettingsObject(settings.normalizedForHttp())
}
