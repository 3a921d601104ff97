/*
 * Sends a device-binding request to the backend and turns the reply into a BindDeviceResponse
 * wrapped in a Result. bindDevice gets a bearer token from the replaceable tokenProvider and
 * builds the JSON body with buildPayload and OtaPayload.toJson. It then POSTs the body and reads
 * the reply from the input or error stream. A non-2xx status, or an envelope without both success
 * and data, becomes a failure. runCatching turns any exception thrown along the way, including
 * JSON parse errors, into a failed Result.
 */
package ai.zalberia.app.device

import ai.zalberia.app.core.AppEnvironment
import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DeviceBindingService(
    private val baseUrl: String = AppEnvironment.apiBaseUrl,
    private var tokenProvider: suspend () -> String?,
) {

    private val logTag = "DeviceBinding"

    fun setTokenProvider(provider: suspend () -> String?) {
        tokenProvider = provider
    }

    data class OtaPayload(
        val application: Application? = null,
        val board: Board? = null,
        val language: String? = null,
    ) {
        data class Application(
            val name: String? = null,
            val version: String? = null,
            val compileTime: String? = null,
            val idfVersion: String? = null,
            val elfSha256: String? = null,
        )

        data class Board(
            val mac: String? = null,
            val name: String? = null,
            val type: String? = null,
        )
    }

    suspend fun bindDevice(
        deviceId: String,
        clientId: String?,
        otaPayload: OtaPayload? = null,
        agent: Any? = null,
    ): Result<BindDeviceResponse> = runCatching {
        // A null token fails the Result before any connection is opened.
        val token = tokenProvider() ?: error("Missing auth token")
        val url = URL("${baseUrl}/api/device/bind")
        // The nanosecond difference is divided by 1_000_000 for the log, e.g. 250_000_000 ns
        // becomes 250 ms.
        val t0 = System.nanoTime()
        Log.i(logTag, "POST /api/device/bind | mac=$deviceId clientId=${clientId ?: "null"} hasOta=${otaPayload != null}")

        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 15000
            readTimeout = 20000
        }

        val payload = buildPayload(deviceId, clientId, otaPayload, agent)
        // The body has to be written before responseCode is read, because reading the code
        // completes the request.
        conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

        val httpCode = conn.responseCode
        val responseText = if (httpCode in 200..299) {
            conn.inputStream
        } else {
            // errorStream can be null when the server sends no error body. The fallback to
            // inputStream then throws for an error status, and that still ends as a failure.
            conn.errorStream ?: conn.inputStream
        }.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
        val elapsed = (System.nanoTime() - t0) / 1_000_000
        Log.i(logTag, "POST /api/device/bind | http=$httpCode elapsed=${elapsed}ms body_len=${responseText.length}")

        if (httpCode !in 200..299) {
            // The raw response text goes into the failure message so the server's reason is kept.
            error("Binding failed (HTTP $httpCode): $responseText")
        }
        parseEnvelope(responseText)
    }

    private fun buildPayload(
        deviceId: String,
        clientId: String?,
        otaPayload: OtaPayload?,
        agent: Any?,
    ): String {
        val obj = JSONObject()
        obj.put("deviceId", deviceId)
        // A null or blank clientId is left out entirely instead of being sent as an empty string.
        if (!clientId.isNullOrBlank()) obj.put("clientId", clientId)

        if (otaPayload != null) {
            obj.put("otaPayload", otaPayload.toJson())
        }
        if (agent != null) {
            // agent is stored without conversion, so it should already be a JSON-compatible value
            // such as a JSONObject, String or Number.
            obj.put("agent", agent)
        }
        return obj.toString()
    }

    /**
     * Null fields are skipped instead of written as JSON null, and the application keys are
     * written in snake_case. An application or board whose fields are all null still produces an
     * empty object.
     */
    private fun OtaPayload.toJson(): JSONObject {
        val root = JSONObject()
        language?.let { root.put("language", it) }

        application?.let { app ->
            val obj = JSONObject()
            app.name?.let { obj.put("name", it) }
            app.version?.let { obj.put("version", it) }
            app.compileTime?.let { obj.put("compile_time", it) }
            app.idfVersion?.let { obj.put("idf_version", it) }
            app.elfSha256?.let { obj.put("elf_sha256", it) }
            root.put("application", obj)
        }

        board?.let { b ->
            val obj = JSONObject()
            b.mac?.let { obj.put("mac", it) }
            b.name?.let { obj.put("name", it) }
            b.type?.let { obj.put("type", it) }
            root.put("board", obj)
        }

        return root
    }

    private fun parseEnvelope(body: String): BindDeviceResponse {
        val root = JSONObject(body)
        // A missing or non-boolean success counts as false, so the reply goes down the error path.
        val success = root.optBoolean("success", false)
        val data = root.optJSONObject("data")

        if (success && data != null) {
            // A missing deviceId becomes an empty string, while the other string fields default to
            // null. xiaozhiAgentId is null when absent or JSON null. mqtt, websocket and firmware
            // are flattened to string maps, so nested values become their text form.
            return BindDeviceResponse(
                deviceId = data.optString("deviceId"),
                xiaozhiDeviceId = data.optString("xiaozhiDeviceId", null),
                xiaozhiAgentId = if (data.has("xiaozhiAgentId") && !data.isNull("xiaozhiAgentId"))
                    data.optInt("xiaozhiAgentId") else null,
                activationCode = data.optString("activationCode", null),
                mqtt = data.optJSONObject("mqtt")?.let { obj ->
                    obj.keys().asSequence().associateWith { obj.optString(it) }
                },
                websocket = data.optJSONObject("websocket")?.let { obj ->
                    obj.keys().asSequence().associateWith { obj.optString(it) }
                },
                firmware = data.optJSONObject("firmware")?.let { obj ->
                    obj.keys().asSequence().associateWith { obj.optString(it) }
                },
            )
        }

        // optString yields "" for a missing key, so empty messages fall through to the next source
        val errorMsg = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() }
            ?: root.optString("message")?.takeIf { it.isNotEmpty() }
            ?: "Binding failed"
        // The IllegalStateException thrown here is caught by runCatching in bindDevice and becomes
        // the failed Result.
        error(errorMsg)
    }
}
