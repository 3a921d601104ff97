/*
 * Reads and changes the signed-in user's profile preferences over HTTP, turning JSON replies into
 * DTOs or exceptions. Each public method moves to the IO dispatcher and targets the same profile
 * URL. It sends through requestJson, which adds a bearer token and rejects non-2xx statuses, then
 * parses the body and passes it to ensureSuccess, which throws unless the reply's success flag is
 * true.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.UserProfilePreferenceDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class UserProfileRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {
    /**
     * Fetch profile preference including autoResumeProcessing flag.
     */
    suspend fun fetchProfilePreference(): UserProfilePreferenceDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/user/profile")
        val body = requestJson(url, "GET")

        val root = JSONObject(body)
        ensureSuccess(root, "Failed to load profile")
        // A missing data object becomes empty, so the default of true applies.
        val data = root.optJSONObject("data") ?: JSONObject()
        UserProfilePreferenceDto(
            autoResumeProcessing = data.optBoolean("autoResumeProcessing", true)
        )
    }

    /**
     * Update auto-resume processing preference.
     */
    suspend fun updateAutoResumeProcessing(enabled: Boolean): UserProfilePreferenceDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/user/profile")
        val payload = JSONObject().put("autoResumeProcessing", enabled).toString()
        val body = requestJson(url, "PUT", payload)

        val root = JSONObject(body)
        ensureSuccess(root, "Failed to update profile")
        val data = root.optJSONObject("data") ?: JSONObject()
        // Falls back to the value just sent: enabled=false with no data object yields false.
        UserProfilePreferenceDto(
            autoResumeProcessing = data.optBoolean("autoResumeProcessing", enabled)
        )
    }

    suspend fun updateLanguagePreference(timezone: String?, summaryLanguage: String?) {
        withContext(Dispatchers.IO) {
            val url = URL("$baseUrl/api/user/profile")
            // JSONObject.put with a null value removes the key, so a null argument leaves that
            // field out of the payload instead of sending null.
            val payload = JSONObject()
                .put("timezone", timezone)
                .put("summaryLanguage", summaryLanguage)
                .toString()
            val body = requestJson(url, "PUT", payload)

            // The reply's data is never read; only the success flag is checked.
            val root = JSONObject(body)
            ensureSuccess(root, "Failed to update profile language")
        }
    }

    // Sends an authorized JSON request and returns the response body; non-2xx statuses throw.
    private suspend fun requestJson(url: URL, method: String, body: String? = null): String {
        // With no token this throws before any connection is opened.
        val token = tokenProvider.getToken()
            ?: throw IllegalStateException("Missing auth token")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                // doOutput and Content-Type are set only when a body exists, so the GET request
                // sends no body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connectTimeout = 20_000
            readTimeout = 30_000
        }

        if (body != null) {
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            connection.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
        }

        val status = connection.responseCode
        val responseBody = NetworkJson.readBody(connection)
        if (status !in 200..299) {
            // Only the first 300 characters of the error body go into the message.
            throw IllegalStateException("HTTP $status: ${responseBody.take(300)}")
        }
        return responseBody
    }

    private fun ensureSuccess(root: JSONObject, fallback: String) {
        // Only a literal true passes; a missing flag counts as failure.
        if (root.optBoolean("success", false)) return
        val err = root.optJSONObject("error")
        // optString yields "" for missing keys, so blank values fall through to the next source
        val message = err?.optString("message")?.takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: root.optString("message", fallback)
        throw IllegalStateException(message)
    }

    private data class UpdateUserProfileRequest(
        val timezone: String? = null,
        val summaryLanguage: String? = null,
        val autoResumeProcessing: Boolean? = null
    )
}
