/*
 * Fetches AI usage data from a v2 HTTP API (two quota window cards, a cursor-paged event list and
 * per-date unit metrics) and maps the JSON into DTOs. Each public suspend function runs on the IO
 * dispatcher, builds a URL from baseUrl, gets the body from requestJson, and passes it to
 * ensureSuccess before reading the "data" object. requestJson adds a bearer token from
 * tokenProvider and throws on missing tokens or non-2xx statuses. Missing fields become defaults
 * such as 0, an empty string or "ok" instead of errors, and ISO timestamps become epoch
 * milliseconds, with 0 when absent or unparseable.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.AiUsageV2DashboardDto
import ai.zalberia.app.core.network.model.AiUsageV2EventDto
import ai.zalberia.app.core.network.model.AiUsageV2EventListDto
import ai.zalberia.app.core.network.model.AiUsageV2MetricsDto
import ai.zalberia.app.core.network.model.AiUsageV2MetricsPointDto
import ai.zalberia.app.core.network.model.AiUsageV2WindowCardDto
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AiUsageV2RemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {
    suspend fun fetchDashboard(): AiUsageV2DashboardDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/v2/ai-usage/dashboard")
        val root = JSONObject(requestJson(url, "GET"))
        ensureSuccess(root, "获取 AI 用量面板失败")

        // A missing "data" or window object gives a card made entirely of defaults rather than an
        // error.
        val data = root.optJSONObject("data") ?: JSONObject()
        AiUsageV2DashboardDto(
            fiveHour = parseWindowCard(data.optJSONObject("fiveHour") ?: JSONObject()),
            weekly = parseWindowCard(data.optJSONObject("weekly") ?: JSONObject())
        )
    }

    suspend fun fetchEvents(
        limit: Int = 20,
        cursor: String? = null,
        phase: String? = null
    ): AiUsageV2EventListDto = withContext(Dispatchers.IO) {
        // limit is always sent, so the query is never empty; blank cursor or phase values are left
        // out. For example, limit 20 and cursor "a b" give "limit=20&cursor=a+b".
        val query = buildList {
            add("limit=$limit")
            cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${urlEncode(it)}") }
            phase?.takeIf { it.isNotBlank() }?.let { add("phase=${urlEncode(it)}") }
        }.joinToString("&")
        val path = "?$query"
        val url = URL("$baseUrl/api/v2/ai-usage/events$path")
        val root = JSONObject(requestJson(url, "GET"))
        ensureSuccess(root, "获取 AI 用量事件失败")

        val data = root.optJSONObject("data") ?: JSONObject()
        val eventsJson = data.optJSONArray("events") ?: JSONArray()
        val events = buildList {
            for (i in 0 until eventsJson.length()) {
                // Array entries that are not objects are skipped, so the list can be shorter than
                // the JSON array.
                val obj = eventsJson.optJSONObject(i) ?: continue
                add(parseEvent(obj))
            }
        }

        AiUsageV2EventListDto(
            events = events,
            nextCursor = data.optStringOrNull("nextCursor")
        )
    }

    suspend fun fetchMetrics(range: String = "7d"): AiUsageV2MetricsDto = withContext(Dispatchers.IO) {
        // Any value other than "30d" is sent as "7d". For example, "90d" becomes "7d".
        val normalizedRange = if (range == "30d") "30d" else "7d"
        val url = URL("$baseUrl/api/v2/ai-usage/metrics?range=${urlEncode(normalizedRange)}")
        val root = JSONObject(requestJson(url, "GET"))
        ensureSuccess(root, "获取 AI 用量报表失败")

        val data = root.optJSONObject("data") ?: JSONObject()
        val pointsJson = data.optJSONArray("points") ?: JSONArray()
        val points = buildList {
            for (i in 0 until pointsJson.length()) {
                val obj = pointsJson.optJSONObject(i) ?: continue
                add(
                    AiUsageV2MetricsPointDto(
                        date = obj.optString("date"),
                        units = obj.optInt("units")
                    )
                )
            }
        }

        AiUsageV2MetricsDto(
            range = data.optString("range", normalizedRange),
            timezone = data.optString("timezone"),
            periodStartAtEpochMs = parseIsoToEpochMs(data.optString("periodStartAt")) ?: 0L,
            periodEndAtEpochMs = parseIsoToEpochMs(data.optString("periodEndAt")) ?: 0L,
            totalUnits = data.optInt("totalUnits"),
            points = points
        )
    }

    /**
     * The token is checked before any connection is opened, so a missing token throws without a
     * network call. Only when a body is given does the request set doOutput and a JSON content
     * type.
     */
    private suspend fun requestJson(url: URL, method: String, body: String? = null): String {
        val token = tokenProvider.getToken()
            ?: throw IllegalStateException("缺少鉴权 Token")

        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Connect and read timeouts are in milliseconds: 20 s and 30 s.
            connectTimeout = 20_000
            readTimeout = 30_000
        }

        if (body != null) {
            conn.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        // Reading responseCode sends the request. The body is read before the status check so that
        // error responses can put up to 300 characters of server text in the exception.
        val code = conn.responseCode
        val payload = readBody(conn)
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${payload.take(300)}")
        }
        return payload
    }

    /**
     * For 2xx it reads inputStream. Otherwise it prefers errorStream, because HttpURLConnection's
     * inputStream throws for error statuses, and falls back to inputStream when errorStream is
     * null. If responseCode itself throws, the same fallback applies.
     */
    private fun readBody(conn: HttpURLConnection): String {
        val stream = runCatching {
            if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        }.getOrElse {
            conn.errorStream ?: conn.inputStream
        }

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    private fun ensureSuccess(root: JSONObject, fallback: String) {
        // A missing "success" key counts as failure.
        val success = root.optBoolean("success", false)
        if (!success) {
            // The message is chosen in this order: error.message, then "error" as a string, then
            // top-level "message", and last the caller's fallback text.
            val msg = root.optJSONObject("error")?.optStringOrNull("message")
                ?: root.optStringOrNull("error")
                ?: root.optString("message", fallback)
            throw IllegalStateException(msg)
        }
    }

    private fun parseWindowCard(obj: JSONObject): AiUsageV2WindowCardDto {
        return AiUsageV2WindowCardDto(
            usedPercent = obj.optInt("usedPercent"),
            remainingPercent = obj.optInt("remainingPercent"),
            resetAtEpochMs = parseIsoToEpochMs(obj.optString("resetAt")) ?: 0L,
            status = obj.optString("status", "ok")
        )
    }

    private fun parseEvent(obj: JSONObject): AiUsageV2EventDto {
        return AiUsageV2EventDto(
            id = obj.optString("id"),
            requestId = obj.optString("requestId"),
            operation = obj.optString("operation"),
            provider = obj.optStringOrNull("provider"),
            serviceType = obj.optString("serviceType"),
            phase = obj.optString("phase"),
            units = obj.optInt("units"),
            meteringSource = obj.optString("meteringSource"),
            createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")) ?: 0L
        )
    }

    /**
     * Blank input and any parse failure both return null. Each caller here turns that into 0L.
     */
    private fun parseIsoToEpochMs(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    private fun JSONObject.optStringOrNull(key: String): String? {
        // optString returns an empty string for absent keys and the literal "null" for JSON null;
        // absent, JSON null and blank values all become null here.
        if (!has(key) || isNull(key)) return null
        val v = optString(key)
        return if (v.isBlank()) null else v
    }

    private fun urlEncode(value: String): String {
        // This uses form encoding, so spaces become "+" and reserved characters are
        // percent-encoded as UTF-8.
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }
}
