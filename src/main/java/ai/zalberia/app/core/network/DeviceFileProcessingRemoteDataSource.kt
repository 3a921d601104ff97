/*
 * Uploads a device recording to the server and turns the JSON reply into a job result. createJob
 * builds a multipart/form-data body by hand and streams it over an HttpURLConnection with a fixed
 * length, reporting progress as bytes go out. It then reads the reply with NetworkJson.readBody
 * and checks the success flag in its envelope. On success, the quota and content fields are mapped
 * into snapshot objects. Failures surface as exceptions, and missing fields become defaults.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.DeviceFileProcessingContentSnapshot
import ai.zalberia.app.core.network.model.DeviceFileProcessingCreateJobResult
import ai.zalberia.app.core.network.model.DeviceFileProcessingQuotaSnapshot

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a recording taken from a Zalberia device to the server's processing job, which creates
 * (or reuses) the content for it and counts its duration against the monthly audio quota.
 */
class DeviceFileProcessingRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {

    /**
     * Uploads [localFile] as multipart/form-data (parts file, deviceId, duration) to
     * POST /api/device-files/process. [onUploadProgress] receives the share of the body sent so
     * far, from 0.0 to 1.0.
     */
    suspend fun createJob(
        localFile: File,
        deviceId: String,
        durationSec: Double,
        onUploadProgress: (suspend (Double) -> Unit)? = null
    ): DeviceFileProcessingCreateJobResult = withContext(Dispatchers.IO) {
        // Rejects a missing or empty file before a token is fetched or a connection is opened.
        if (!localFile.exists() || localFile.length() <= 0L) {
            throw IllegalArgumentException("Missing upload file: ${localFile.absolutePath}")
        }

        // error() throws IllegalStateException when no token is available, so nothing is sent
        // unauthenticated.
        val token = tokenProvider.getToken() ?: error("Missing auth token")
        // The current time in milliseconds makes a boundary string for this request, which both
        // the body and the Content-Type header must use.
        val boundary = "Boundary-${System.currentTimeMillis()}"
        // The head holds the deviceId and duration text parts, then the file part's headers;
        // durationSec goes as Double.toString, so 12.5 is sent as "12.5". A quote in the file name
        // becomes "_" so it cannot end the filename="..." value early.
        val head = (field(boundary, "deviceId", deviceId) + field(boundary, "duration", durationSec.toString()) +
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"${localFile.name.replace("\"", "_")}\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        // Ends the file part and closes the multipart body with the boundary followed by "--".
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        // The declared length must equal the bytes written. For a 300-byte head, a 1,000,000-byte
        // file and a 30-byte tail, it is 1,000,330.
        val total = head.size + localFile.length() + tail.size

        val connection = (URL("$baseUrl/api/device-files/process").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            doOutput = true
            // A fixed length streams the body as it is written, so the progress below follows the
            // bytes actually sent.
            setFixedLengthStreamingMode(total)
            // The connection gets 20 seconds to connect and 120 seconds to wait for each read of
            // the reply.
            connectTimeout = 20_000
            readTimeout = 120_000
        }

        var sent = 0L
        // use closes the output stream after the tail is written, which completes the request
        // body.
        connection.outputStream.use { output ->
            output.write(head)
            sent += head.size
            localFile.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    sent += read
                    // The share is measured against the whole body. With the numbers above, the
                    // first 65,536-byte chunk gives (300 + 65,536) / 1,000,330 ≈ 0.066, and the
                    // loop never reaches 1.0 because the tail is written afterwards.
                    onUploadProgress?.invoke(sent.toDouble() / total)
                }
            }
            output.write(tail)
        }
        // Reports 1.0 only after the tail is written and the stream is closed.
        onUploadProgress?.invoke(1.0)

        // Reading responseCode waits for the server's answer after the upload.
        val code = connection.responseCode
        val text = NetworkJson.readBody(connection)
        // An empty or non-JSON body becomes an empty object, so success reads as false and the
        // error path runs.
        val root = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        if (code !in 200..299 || !root.optBoolean("success", false)) {
            // The message is taken from the first non-blank source: error.message, then details,
            // then error as a string. Failing all of those, it falls back to the status code plus
            // the first 300 characters of the body.
            val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("details").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: "HTTP $code: ${text.take(300)}"
            // Throws IllegalStateException, so callers see either a full result or an exception.
            error(message)
        }

        // A missing data or quota object becomes empty, so strings default to "" and counts to 0.
        val data = root.optJSONObject("data") ?: JSONObject()
        val quota = data.optJSONObject("quota") ?: JSONObject()
        DeviceFileProcessingCreateJobResult(
            jobId = data.optStringOrNull("jobId"),
            deviceFileId = data.optString("deviceFileId"),
            reused = data.optBoolean("reused", false),
            quota = DeviceFileProcessingQuotaSnapshot(
                monthKey = quota.optString("monthKey"),
                timezone = quota.optString("timezone"),
                limitDurationSeconds = quota.optInt("limitDurationSeconds"),
                usedDurationSeconds = quota.optInt("usedDurationSeconds"),
                remainingDurationSeconds = quota.optInt("remainingDurationSeconds"),
                resetAtEpochMs = parseIsoToEpochMs(quota.optString("resetAt"))
            ),
            content = parseContent(data.optJSONObject("content") ?: JSONObject())
        )
    }

    /**
     * Builds one text part: boundary line, Content-Disposition with the field name, a blank line,
     * then the value.
     */
    private fun field(boundary: String, name: String, value: String): String =
        "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"

    /**
     * Required fields fall back to "" and optional ones to null. Tags keep only non-blank strings,
     * so ["a", 3, " "] gives ["a"].
     */
    private fun parseContent(obj: JSONObject): DeviceFileProcessingContentSnapshot {
        val tagsArray = obj.optJSONArray("tags") ?: JSONArray()
        return DeviceFileProcessingContentSnapshot(
            id = obj.optString("id"),
            userId = obj.optString("userId"),
            title = obj.optStringOrNull("title"),
            source = obj.optString("source"),
            contentType = obj.optString("contentType"),
            rawTextContent = obj.optStringOrNull("rawTextContent"),
            extractedText = obj.optStringOrNull("extractedText"),
            polishedText = obj.optStringOrNull("polishedText"),
            audioFileName = obj.optStringOrNull("audioFileName"),
            audioDurationSec = obj.optDouble("audioDuration").takeIf { !it.isNaN() },
            audioFileSize = if (obj.has("audioFileSize") && !obj.isNull("audioFileSize")) obj.optLong("audioFileSize") else null,
            processingStage = obj.optStringOrNull("processingStage"),
            processingStatus = obj.optString("processingStatus"),
            processingReason = obj.optStringOrNull("processingReason"),
            processingProgress = obj.optDouble("processingProgress").takeIf { !it.isNaN() },
            processingError = obj.optStringOrNull("processingError"),
            tags = (0 until tagsArray.length()).mapNotNull { i -> (tagsArray.opt(i) as? String)?.takeIf { it.isNotBlank() } },
            serverContentId = obj.optStringOrNull("serverContentId"),
            createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")),
            updatedAtEpochMs = parseIsoToEpochMs(obj.optString("updatedAt"))
        )
    }

    /** A missing or unparsable timestamp becomes 0. */
    private fun parseIsoToEpochMs(value: String?): Long =
        if (value.isNullOrBlank()) 0L else runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)

    /**
     * A value that is present but not a string, such as a number, also gives null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else (opt(key) as? String)?.takeIf { it.isNotBlank() }
}
