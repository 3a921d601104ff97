/*
 * Fetches the current month's audio-duration usage from the backend and turns its JSON envelope
 * into a snapshot DTO. fetchMonthlySnapshot runs on the IO dispatcher and calls requestJson for
 * the authenticated HTTP exchange. It then calls ensureSuccess to reject envelopes that lack a
 * true success flag, and only after that reads the "data" object. parseIsoToEpochMs converts the
 * reset time to epoch milliseconds. Non-2xx statuses and failed envelopes both surface as
 * IllegalStateException.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.AudioUsageMonthlySnapshotDto
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AudioUsageRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {
    suspend fun fetchMonthlySnapshot(): AudioUsageMonthlySnapshotDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/audio-usage/monthly")
        val response = requestJson(url, "GET")
        val root = JSONObject(response)
        ensureSuccess(root, "获取音频时长用量失败")

        // A missing "data" object becomes an empty one, so every field takes its optX default:
        // empty strings and 0. A missing or unparsable resetAt gives 0L.
        val data = root.optJSONObject("data") ?: JSONObject()
        AudioUsageMonthlySnapshotDto(
            monthKey = data.optString("monthKey"),
            timezone = data.optString("timezone"),
            limitDurationSeconds = data.optInt("limitDurationSeconds"),
            usedDurationSeconds = data.optInt("usedDurationSeconds"),
            remainingDurationSeconds = data.optInt("remainingDurationSeconds"),
            resetAtEpochMs = parseIsoToEpochMs(data.optString("resetAt")) ?: 0L
        )
    }

    private suspend fun requestJson(
        url: URL,
        method: String,
        body: String? = null
    ): String {
        // The token is fetched on every request, and a null token aborts before any connection is
        // opened.
        val token = tokenProvider.getToken() ?: throw IllegalStateException("缺少鉴权 Token")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // With no body the request goes out without an output stream; doOutput and
            // Content-Type are set only when there is a payload.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Timeouts are in milliseconds: 20 s to connect and 30 s per read.
            connectTimeout = 20_000
            readTimeout = 30_000
        }
        if (body != null) {
            // Kotlin's toByteArray encodes the body as UTF-8.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }

        // The body is read before the status check so that the error can quote up to its first 300
        // characters.
        val code = connection.responseCode
        val text = NetworkJson.readBody(connection)
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${text.take(300)}")
        }
        return text
    }

    private fun ensureSuccess(root: JSONObject, fallback: String) {
        // A missing "success" key counts as failure.
        if (root.optBoolean("success", false)) return
        // A nested "error" object's message comes first; a blank one falls through to the next
        // source.
        val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: root.optString("message", fallback)
        // For example, {"success":false,"error":"quota"} throws with the message "quota".
        throw IllegalStateException(message)
    }

    private fun parseIsoToEpochMs(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            // Instant.parse only accepts an ISO-8601 instant with a zone such as Z; any other text
            // is swallowed and returns null.
            Instant.parse(value).toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }
}
