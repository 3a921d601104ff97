/*
 * Fetches the signed-in user's AI quota stats and paginated usage logs over HTTP with a bearer
 * token, and maps the JSON replies into DTOs. Both public calls switch to the IO dispatcher and go
 * through requestJson for the token, the connection and the status check. They then pass the reply
 * to ensureSuccess to check the envelope's success flag, and finally parse its "data" object.
 * Absent fields become zero, empty strings or null rather than errors, so only transport, status
 * or envelope failures throw.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.AiQuotaStatsDto
import ai.zalberia.app.core.network.model.AiQuotaUsageContentDto
import ai.zalberia.app.core.network.model.AiQuotaUsageFolderDto
import ai.zalberia.app.core.network.model.AiQuotaUsageListDto
import ai.zalberia.app.core.network.model.AiQuotaUsageLogDto
import ai.zalberia.app.core.network.model.AiQuotaUsagePaginationDto
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is joined straight onto "/api/...", so a trailing slash in it would produce a double
 * slash in every request path.
 */
class AiQuotaRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {
    suspend fun fetchQuota(): AiQuotaStatsDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/ai-quota")
        val text = requestJson(url, method = "GET", body = null)
        val root = JSONObject(text)
        ensureSuccess(root, "获取 AI 配额失败")
        // A reply without a "data" object still succeeds, with every counter at zero and every
        // optional field null.
        val data = root.optJSONObject("data") ?: JSONObject()
        parseStats(data)
    }

    suspend fun fetchUsage(limit: Int = 50, offset: Int = 0): AiQuotaUsageListDto = withContext(Dispatchers.IO) {
        // limit and offset go into the query as plain integers and are also passed on as
        // pagination defaults for when the server omits them.
        val url = URL("$baseUrl/api/ai-quota/usage?limit=$limit&offset=$offset")
        val text = requestJson(url, method = "GET", body = null)
        val root = JSONObject(text)
        ensureSuccess(root, "获取配额使用记录失败")
        val data = root.optJSONObject("data") ?: JSONObject()
        parseUsageList(data, limit, offset)
    }

    /**
     * Throws IllegalStateException before any connection is opened when no token is available; for
     * a non-2xx status the message carries at most the first 300 characters of the body.
     */
    private suspend fun requestJson(url: URL, method: String, body: String?): String {
        val token = tokenProvider.getToken()
            ?: throw IllegalStateException("缺少鉴权 Token")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // doOutput and Content-Type have to be set before outputStream is touched, because
            // opening it sends the request headers.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connectTimeout = 20_000
            readTimeout = 30_000
            if (body != null) {
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        // For bodiless GET requests, reading responseCode is what actually sends the request.
        val code = conn.responseCode
        val text = readBody(conn)
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${text.take(300)}")
        }
        return text
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Error statuses are read from errorStream, falling back to inputStream when errorStream
        // is null; the same fallback applies if responseCode itself throws.
        val stream = runCatching {
            if (conn.responseCode in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        }.getOrElse { conn.errorStream ?: conn.inputStream }
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    /**
     * The message comes from error.message, then a string "error", then top-level "message", then
     * the fallback. For {"success":false,"error":"quota exceeded"} it throws "quota exceeded". If
     * "error" is an object without a message, its JSON text becomes the message.
     */
    private fun ensureSuccess(root: JSONObject, fallback: String) {
        if (root.optBoolean("success", false)) return
        // optString never yields null, so absent or blank fields are skipped explicitly
        val err = root.optJSONObject("error")?.optStringOrNull("message")
            ?: root.optStringOrNull("error")
            ?: root.optString("message", fallback)
        throw IllegalStateException(err)
    }

    private fun parseStats(obj: JSONObject): AiQuotaStatsDto {
        return AiQuotaStatsDto(
            totalTokens = obj.optInt("totalTokens"),
            usedTokens = obj.optInt("usedTokens"),
            remainingTokens = obj.optInt("remainingTokens"),
            maxCapacity = obj.optInt("maxCapacity"),
            refillAmount = obj.optInt("refillAmount"),
            refillIntervalSec = obj.optInt("refillIntervalSec"),
            dailyCap = obj.optInt("dailyCap"),
            dailyGranted = obj.optInt("dailyGranted"),
            lastRefillAtEpochMs = parseIsoToEpochMs(obj.optStringOrNull("lastRefillAt")),
            dailyResetAtEpochMs = parseIsoToEpochMs(obj.optStringOrNull("dailyResetAt")),
            resetAtEpochMs = parseIsoToEpochMs(obj.optStringOrNull("resetAt")),
            tokensPerCredit = if (obj.has("tokensPerCredit")) obj.optInt("tokensPerCredit") else null,
            totalCredits = if (obj.has("totalCredits")) obj.optInt("totalCredits") else null,
            usedCredits = if (obj.has("usedCredits")) obj.optInt("usedCredits") else null,
            remainingCredits = if (obj.has("remainingCredits")) obj.optInt("remainingCredits") else null,
            maxCredits = if (obj.has("maxCredits")) obj.optInt("maxCredits") else null,
            refillCredits = if (obj.has("refillCredits")) obj.optInt("refillCredits") else null,
            dailyCapCredits = if (obj.has("dailyCapCredits")) obj.optInt("dailyCapCredits") else null
        )
    }

    private fun parseUsageList(obj: JSONObject, limit: Int, offset: Int): AiQuotaUsageListDto {
        // Entries of "logs" that are not objects are skipped, so logs can be shorter than the raw
        // array.
        val arr = obj.optJSONArray("logs") ?: JSONArray()
        val logs = buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(parseUsageLog(item))
            }
        }
        // For a request with limit 50 and offset 0 that returns 3 logs and no pagination object,
        // the result is limit 50, offset 0, total 3.
        val p = obj.optJSONObject("pagination") ?: JSONObject()
        return AiQuotaUsageListDto(
            logs = logs,
            tokensPerCredit = if (obj.has("tokensPerCredit")) obj.optInt("tokensPerCredit") else null,
            pagination = AiQuotaUsagePaginationDto(
                limit = p.optInt("limit", limit),
                offset = p.optInt("offset", offset),
                total = p.optInt("total", logs.size)
            )
        )
    }

    private fun parseUsageLog(obj: JSONObject): AiQuotaUsageLogDto {
        val contentObj = obj.optJSONObject("content")
        val folderObj = obj.optJSONObject("folder")
        return AiQuotaUsageLogDto(
            id = obj.optString("id"),
            operation = obj.optString("operation"),
            tokensUsed = obj.optInt("tokensUsed"),
            creditsUsed = if (obj.has("creditsUsed")) obj.optInt("creditsUsed") else null,
            model = obj.optString("model"),
            success = obj.optBoolean("success", true),
            errorMessage = obj.optStringOrNull("errorMessage"),
            createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")) ?: 0L,
            content = contentObj?.let {
                AiQuotaUsageContentDto(
                    id = it.optString("id"),
                    title = it.optStringOrNull("title")
                )
            },
            folder = folderObj?.let {
                AiQuotaUsageFolderDto(
                    id = it.optString("id"),
                    title = it.optStringOrNull("title")
                )
            }
        )
    }

    /**
     * Any parse failure yields null instead of throwing, so one malformed timestamp cannot fail
     * the whole reply.
     */
    private fun parseIsoToEpochMs(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Absent and blank values both come back as null, which lets callers chain alternatives with
     * the elvis operator.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key)) optString(key).ifBlank { null } else null
}
