/*
 * Talks to the Studio backend over HTTP with a bearer token: it loads an overview, changes the
 * auto-processing setting and asks for a task to be retried. Each public suspend method moves to
 * the IO dispatcher and builds a URL from baseUrl. It then calls requestJson, which throws on a
 * missing token or a non-2xx status, and then ensureSuccess, which throws unless the envelope's
 * success flag is true. Only after both checks do the parse helpers turn the "data" object into
 * DTOs, filling defaults for absent fields. No mutable state is kept; the class holds only baseUrl
 * and the token provider.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.StudioDailyQuotaDto
import ai.zalberia.app.core.network.model.StudioOverviewDto
import ai.zalberia.app.core.network.model.StudioRecentTaskDto
import ai.zalberia.app.core.network.model.StudioSettingsDto
import ai.zalberia.app.core.network.model.StudioTaskFailureDto
import ai.zalberia.app.core.network.model.StudioTaskSummaryDto
import ai.zalberia.app.core.network.model.StudioUsageV2OverviewDto
import ai.zalberia.app.core.network.model.StudioUsageV2WindowCardDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.io.use

/**
 * Studio 원격 데이터 소스.
 * - overview 조회
 * - settings 업데이트
 * - retry 요청
 */
class StudioRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {

    /**
     * Absent settings, dailyQuota or taskSummary sections are parsed from an empty object, so the
     * caller gets default-filled DTOs rather than an error. Failures surface as
     * IllegalStateException from error(), or as a JSON parse exception when the body is not a JSON
     * object.
     */
    suspend fun fetchOverview(): StudioOverviewDto {
        return withContext(Dispatchers.IO) {
            val url = URL("$baseUrl/api/studio/overview")
            val response = requestJson(url, method = "GET")
            val root = JSONObject(response)
            ensureSuccess(root, "Failed to load Studio overview")

            val data = root.optJSONObject("data") ?: JSONObject()
            val settings = parseSettings(data.optJSONObject("settings") ?: JSONObject())
            val dailyQuota = parseDailyQuota(data.optJSONObject("dailyQuota") ?: JSONObject())
            val usageValue = data.optJSONObject("usageV2")
            // usageV2 is the one section left null when absent, so callers can tell "no usage
            // data" apart from a card full of zeroes.
            val usage = if (usageValue != null) {
                parseUsageOverview(usageValue)
            } else {
                null
            }
            val taskSummary = parseTaskSummary(data.optJSONObject("taskSummary") ?: JSONObject())
            val studioWebUrl = data.optStringOrNull("studioWebUrl")

            StudioOverviewDto(
                settings = settings,
                dailyQuota = dailyQuota,
                usageV2 = usage,
                taskSummary = taskSummary,
                studioWebUrl = studioWebUrl
            )
        }
    }

    /**
     * Sends {"autoProcessingEnabled": <value>} and returns the settings the server echoes back. If
     * the response has no data object, the parser's default of true is returned whatever value was
     * sent.
     */
    suspend fun updateSettings(
        autoProcessingEnabled: Boolean
    ): StudioSettingsDto {
        return withContext(Dispatchers.IO) {
            val url = URL("$baseUrl/api/studio/settings")
            val body = JSONObject()
                .put("autoProcessingEnabled", autoProcessingEnabled)
                .toString()
            val response = requestJson(
                url = url,
                method = "PUT",
                body = body
            )
            val root = JSONObject(response)
            ensureSuccess(root, "Failed to update Studio settings")
            val data = root.optJSONObject("data") ?: JSONObject()
            // Settings here are read straight from data, while fetchOverview reads them from
            // data.settings.
            parseSettings(data)
        }
    }

    suspend fun retryTask(taskId: String) {
        withContext(Dispatchers.IO) {
            // taskId is placed into the path exactly as given.
            val url = URL("$baseUrl/api/studio/tasks/$taskId/retry")
            val response = requestJson(url, method = "POST")
            val root = JSONObject(response)
            // Only the envelope is checked; nothing from the response is returned, so success
            // means no exception was thrown.
            ensureSuccess(root, "Failed to retry Studio task")
        }
    }

    /**
     * Blocking I/O with no dispatcher switch of its own; every caller runs it inside
     * withContext(Dispatchers.IO). A null token throws before any connection is opened.
     */
    private suspend fun requestJson(
        url: URL,
        method: String,
        body: String? = null
    ): String {
        val token = tokenProvider.getToken()
            ?: error("Missing auth token")

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // doOutput must be set before outputStream is requested, which happens only when there
            // is a body.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connectTimeout = 20_000
            readTimeout = 30_000
        }

        // The body has to be written and closed before responseCode is read, because reading the
        // code completes the request.
        if (body != null) {
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        val code = connection.responseCode
        val responseBody = NetworkJson.readBody(connection)
        // Any status outside 200..299 throws with at most the first 300 characters of the body,
        // for example "HTTP 404: <start of body>". The envelope is never inspected in that case.
        if (code !in 200..299) {
            error("HTTP $code: ${responseBody.take(300)}")
        }
        return responseBody
    }

    /**
     * A missing success key counts as failure. The message is taken from error.message, then from
     * a string error field, then from message, and finally falls back to fallbackError. When error
     * is an object with a blank message, the second step yields that object's JSON text.
     */
    private fun ensureSuccess(root: JSONObject, fallbackError: String) {
        val success = root.optBoolean("success", false)
        if (!success) {
            // optString returns "" for missing keys, so blank values fall through to the next source
            val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: root.optString("message", fallbackError)
            error(message)
        }
    }

    /**
     * An absent flag reads as enabled.
     */
    private fun parseSettings(obj: JSONObject): StudioSettingsDto {
        return StudioSettingsDto(
            autoProcessingEnabled = obj.optBoolean("autoProcessingEnabled", true)
        )
    }

    /**
     * Absent fields default to freeLimit 3 and zero for the counts, and dateKey and timezone
     * become "". A missing or unparseable resetAt becomes 0L rather than null.
     */
    private fun parseDailyQuota(obj: JSONObject): StudioDailyQuotaDto {
        return StudioDailyQuotaDto(
            dateKey = obj.optString("dateKey"),
            timezone = obj.optString("timezone"),
            freeLimit = obj.optInt("freeLimit", 3),
            usedCount = obj.optInt("usedCount", 0),
            reservedCount = obj.optInt("reservedCount", 0),
            remainingCount = obj.optInt("remainingCount", 0),
            resetAtEpochMs = parseIsoToEpochMs(obj.optString("resetAt")) ?: 0L
        )
    }

    /**
     * Each window card defaults independently, so a missing weekly object still yields a card with
     * 0/0 percents, reset 0L and status "ok".
     */
    private fun parseUsageOverview(obj: JSONObject): StudioUsageV2OverviewDto {
        return StudioUsageV2OverviewDto(
            serviceType = obj.optString("serviceType", "ai_general"),
            isFrozen = obj.optBoolean("isFrozen", false),
            fiveHour = parseUsageWindowCard(obj.optJSONObject("fiveHour") ?: JSONObject()),
            weekly = parseUsageWindowCard(obj.optJSONObject("weekly") ?: JSONObject())
        )
    }

    private fun parseUsageWindowCard(obj: JSONObject): StudioUsageV2WindowCardDto {
        return StudioUsageV2WindowCardDto(
            usedPercent = obj.optInt("usedPercent", 0),
            remainingPercent = obj.optInt("remainingPercent", 0),
            resetAtEpochMs = parseIsoToEpochMs(obj.optString("resetAt")) ?: 0L,
            status = obj.optString("status", "ok")
        )
    }

    /**
     * Both arrays go through the same per-item mapping. The three counts come straight from the
     * server and are not derived from the list sizes.
     */
    private fun parseTaskSummary(obj: JSONObject): StudioTaskSummaryDto {
        val recentTasksArray = obj.optJSONArray("recentTasks") ?: JSONArray()
        val recentTasks = buildList {
            for (i in 0 until recentTasksArray.length()) {
                // Entries that are not objects are skipped, so [{...}, "x", null] yields one task.
                val item = recentTasksArray.optJSONObject(i) ?: continue
                // updatedAt falls back to 0L, while completedAt stays null when absent, blank or
                // unparseable.
                add(
                    StudioRecentTaskDto(
                        id = item.optString("id"),
                        contentId = item.optString("contentId"),
                        status = item.optString("status"),
                        quotaState = item.optString("quotaState"),
                        title = item.optStringOrNull("title"),
                        updatedAtEpochMs = parseIsoToEpochMs(item.optString("updatedAt")) ?: 0L,
                        completedAtEpochMs = parseIsoToEpochMs(item.optStringOrNull("completedAt")),
                        errorMessage = item.optStringOrNull("errorMessage"),
                        retryable = item.optBoolean("retryable", false),
                        failureKind = item.optStringOrNull("failureKind"),
                        failure = item.optJSONObject("failure")?.let { parseTaskFailure(it) }
                    )
                )
            }
        }

        val attentionTasksArray = obj.optJSONArray("attentionTasks") ?: JSONArray()
        val attentionTasks = buildList {
            for (i in 0 until attentionTasksArray.length()) {
                val item = attentionTasksArray.optJSONObject(i) ?: continue
                add(
                    StudioRecentTaskDto(
                        id = item.optString("id"),
                        contentId = item.optString("contentId"),
                        status = item.optString("status"),
                        quotaState = item.optString("quotaState"),
                        title = item.optStringOrNull("title"),
                        updatedAtEpochMs = parseIsoToEpochMs(item.optString("updatedAt")) ?: 0L,
                        completedAtEpochMs = parseIsoToEpochMs(item.optStringOrNull("completedAt")),
                        errorMessage = item.optStringOrNull("errorMessage"),
                        retryable = item.optBoolean("retryable", false),
                        failureKind = item.optStringOrNull("failureKind"),
                        failure = item.optJSONObject("failure")?.let { parseTaskFailure(it) }
                    )
                )
            }
        }

        return StudioTaskSummaryDto(
            handledCount = obj.optInt("handledCount", 0),
            processingCount = obj.optInt("processingCount", 0),
            attentionCount = obj.optInt("attentionCount", 0),
            attentionTasks = attentionTasks,
            recentTasks = recentTasks
        )
    }

    /**
     * Nullable numeric and boolean fields are set only when the key exists and is not JSON null.
     * "attempts": 2 gives 2, while an absent or null key gives null. A present value of the wrong
     * type still goes through optInt or optBoolean and yields 0 or false.
     */
    private fun parseTaskFailure(obj: JSONObject): StudioTaskFailureDto {
        return StudioTaskFailureDto(
            kind = obj.optStringOrNull("kind"),
            reasonCode = obj.optStringOrNull("reasonCode"),
            reasonMessage = obj.optStringOrNull("reasonMessage"),
            primaryCode = obj.optStringOrNull("primaryCode"),
            primarySourceCode = obj.optStringOrNull("primarySourceCode"),
            primaryMessage = obj.optStringOrNull("primaryMessage"),
            primaryRetryable = if (obj.has("primaryRetryable") && !obj.isNull("primaryRetryable")) {
                obj.optBoolean("primaryRetryable")
            } else {
                null
            },
            attempts = if (obj.has("attempts") && !obj.isNull("attempts")) obj.optInt("attempts") else null,
            maxAttempts = if (obj.has("maxAttempts") && !obj.isNull("maxAttempts")) obj.optInt("maxAttempts") else null,
            displayMessage = obj.optStringOrNull("displayMessage")
        )
    }

    /**
     * Accepts ISO-8601 instant text. Blank input or any parse exception gives null, and each
     * caller decides whether that becomes 0L or stays null.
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
     * Returns null for an absent key, JSON null or blank text, unlike optString, which returns ""
     * for a missing key. A non-string value comes back as its text form.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }
}
