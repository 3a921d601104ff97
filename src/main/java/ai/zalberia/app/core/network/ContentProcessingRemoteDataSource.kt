/*
 * Starts server-side processing actions and transcript polishing for one piece of content, each as
 * a single authenticated POST that returns a JSON envelope. Both methods run on the IO dispatcher
 * in the same order. They get the token, URL-encode the content id into the path, open the
 * connection and read the status and body. They then reject a non-2xx status or a missing success
 * flag before mapping "data" into a result object. Error messages are taken from error.message,
 * then details, then error, and finally a fixed fallback.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.ContentPolishResult
import ai.zalberia.app.core.network.model.ContentProcessingResult
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContentProcessingRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {
    suspend fun processContent(
        serverContentId: String,
        action: String
    ): ContentProcessingResult = withContext(Dispatchers.IO) {
        val token = tokenProvider.getToken() ?: throw IllegalStateException("Missing auth token")
        // URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc". Because the slash is
        // encoded, the id stays one path segment.
        val encodedId = URLEncoder.encode(serverContentId, "UTF-8")
        val url = URL("$baseUrl/api/ai/content/$encodedId/process")

        val payload = JSONObject()
            .put("action", action)
            .toString()

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 30_000
        }
        // Writing the UTF-8 payload sends the request; the output stream is closed by use.
        connection.outputStream.use { it.write(payload.toByteArray()) }

        val code = connection.responseCode
        val text = NetworkJson.readBody(connection)
        // The body is parsed before the status is checked, so a non-JSON body, even on an error
        // status, throws a JSONException here instead of going through the message chain.
        val root = JSONObject(text)
        // Both conditions must hold: a 2xx response whose success flag is false still fails.
        if (code !in 200..299 || !root.optBoolean("success", false)) {
            val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("details").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: "Processing action failed"
            throw IllegalStateException(message)
        }

        val data = root.optJSONObject("data") ?: JSONObject()
        // Blank optional strings become null. A missing or non-numeric processingProgress gives
        // NaN, which is mapped to null. contentId, action and requestedStage stay empty strings
        // when absent.
        ContentProcessingResult(
            contentId = data.optString("contentId"),
            action = data.optString("action"),
            requestedStage = data.optString("requestedStage"),
            processingStage = data.optString("processingStage").takeIf { it.isNotBlank() },
            processingStatus = data.optString("processingStatus").takeIf { it.isNotBlank() },
            processingReason = data.optString("processingReason").takeIf { it.isNotBlank() },
            processingProgress = data.optDouble("processingProgress").takeIf { !it.isNaN() },
            updatedAtEpochMs = data.optString("updatedAt").takeIf { it.isNotBlank() }?.let {
                // An updatedAt that fails to parse gives null rather than an exception.
                runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            }
        )
    }

    suspend fun polishContent(serverContentId: String): ContentPolishResult = withContext(Dispatchers.IO) {
        val token = tokenProvider.getToken() ?: throw IllegalStateException("Missing auth token")
        val encodedId = URLEncoder.encode(serverContentId, "UTF-8")
        val url = URL("$baseUrl/api/sync/content/$encodedId/polish")

        // This POST carries no body, so neither doOutput nor Content-Type is set.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 20_000
            readTimeout = 30_000
        }

        // Reading responseCode is what sends the request.
        val code = connection.responseCode
        val text = NetworkJson.readBody(connection)
        val root = JSONObject(text)
        if (code !in 200..299 || !root.optBoolean("success", false)) {
            val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("details").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: "Failed to polish transcript"
            throw IllegalStateException(message)
        }

        // Without "data", all three fields fall back to empty strings.
        val data = root.optJSONObject("data") ?: JSONObject()
        ContentPolishResult(
            contentId = data.optString("contentId"),
            originalText = data.optString("originalText"),
            polishedText = data.optString("polishedText")
        )
    }
}
