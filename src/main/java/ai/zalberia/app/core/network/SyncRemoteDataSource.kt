/*
 * Talks to a sync server over HttpURLConnection using a bearer token. It pushes local content
 * records as JSON, pulls pages of remote changes, uploads files as multipart, downloads files to
 * disk and deletes content by server id. Each public method is a suspend function that runs its
 * blocking I/O on Dispatchers.IO. The JSON calls go through requestJson, which throws on a non-2xx
 * status. ensureSuccess or parseChanges then throw unless the response envelope has success=true,
 * and otherwise unwrap its data object. Parsing is lenient: a missing or malformed field becomes
 * 0, an empty string or null instead of an error.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.RemoteContent
import ai.zalberia.app.core.network.model.RemoteFileStorage
import ai.zalberia.app.core.network.model.SyncChange
import ai.zalberia.app.core.network.model.SyncChangesPage
import ai.zalberia.app.core.network.model.SyncContentPayload
import ai.zalberia.app.core.network.model.SyncContentResult
import ai.zalberia.app.core.network.model.SyncFileReference
import ai.zalberia.app.core.network.model.SyncUploadResult

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state apart from baseUrl and tokenProvider. baseUrl is joined to each path by plain
 * string concatenation, so a trailing slash on it ends up in every request URL.
 */
class SyncRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider
) {

    /**
     * Required fields are always written. Each nullable field is left out of the body when it is
     * null rather than sent as JSON null. The returned serverContentId is whatever the server puts
     * under data.
     */
    suspend fun syncContent(payload: SyncContentPayload): SyncContentResult = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/sync/content")
        val body = JSONObject().apply {
            put("clientContentId", payload.clientContentId)
            put("source", payload.source)
            put("contentType", payload.contentType)
            put("createdAt", payload.createdAt)
            put("updatedAt", payload.updatedAt)
            payload.title?.let { put("title", it) }
            payload.extractedText?.let { put("extractedText", it) }
            payload.rawTextContent?.let { put("rawTextContent", it) }
            payload.polishedText?.let { put("polishedText", it) }
            payload.audioFileName?.let { put("audioFileName", it) }
            payload.audioDuration?.let { put("audioDuration", it) }
            payload.audioFileSize?.let { put("audioFileSize", it) }
            payload.imageFileName?.let { put("imageFileName", it) }
            payload.imageWidth?.let { put("imageWidth", it) }
            payload.imageHeight?.let { put("imageHeight", it) }
            payload.imageFileSize?.let { put("imageFileSize", it) }
            payload.lastSyncAt?.let { put("lastSyncAt", it) }
            payload.tags?.let { put("tags", JSONArray(it)) }
            // Each file reference is turned into an object by toJson, so every element carries the
            // same five keys.
            payload.fileStorages?.let { files ->
                val arr = JSONArray()
                files.forEach { file ->
                    arr.put(file.toJson())
                }
                put("fileStorages", arr)
            }
        }

        val root = requestJson(url, "POST", body.toString(), contentType = "application/json")
        // A 2xx status alone does not count as success here: requestJson has already checked the
        // status, and this also requires the body's success flag to be true.
        ensureSuccess(root, "Failed to sync content")
        // If data is absent, optString returns an empty string, so serverContentId is "" rather
        // than null.
        val data = root.optJSONObject("data") ?: JSONObject()
        SyncContentResult(serverContentId = data.optString("serverContentId"))
    }

    /**
     * Fetches one page only. The caller drives paging by passing back the previous page's
     * nextCursor for as long as hasMore is true.
     */
    suspend fun fetchChanges(
        lastSyncTimeEpochMs: Long?,
        cursor: String?,
        limit: Int
    ): SyncChangesPage = withContext(Dispatchers.IO) {
        val url = URL(buildChangesUrl(lastSyncTimeEpochMs, cursor, limit))
        val root = requestJson(url, "GET")
        // parseChanges takes text, so the parsed object is serialized again and parsed a second
        // time.
        parseChanges(root.toString())
    }

    /**
     * Downloads into a ".tmp" sibling first, so an interrupted transfer leaves destFile untouched.
     * The token is read before the existence check, so a missing token throws even when the file
     * is already on disk.
     */
    suspend fun downloadFile(fileId: String, destFile: File) = withContext(Dispatchers.IO) {
        val token = tokenProvider.getToken() ?: error("缺少鉴权 Token")
        // URLEncoder uses form encoding, so an id like "a b" is sent as "a+b" and "a/b" as
        // "a%2Fb".
        val encodedId = URLEncoder.encode(fileId, "UTF-8")
        val url = URL("$baseUrl/api/sync/file/$encodedId")

        destFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }

        // Any non-empty existing file is treated as already downloaded, with no check of its size
        // or content. A zero-length file is fetched again.
        if (destFile.exists() && destFile.length() > 0L) {
            return@withContext
        }

        val tmp = File(destFile.absolutePath + ".tmp")
        // Clears a leftover temp file from an earlier failed run so the copy below starts from an
        // empty file.
        if (tmp.exists()) {
            tmp.delete()
        }

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 20_000
            readTimeout = 60_000
        }

        val code = connection.responseCode
        // On failure only the first 300 characters of the response body go into the exception
        // message.
        if (code !in 200..299) {
            val text = NetworkJson.readBody(connection)
            error("下载文件失败 (HTTP $code): ${text.take(300)}")
        }

        connection.inputStream.use { input ->
            tmp.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // Fall back to copying when the temp file cannot be renamed into place
        if (!tmp.renameTo(destFile)) {
            // This path overwrites destFile with the temp file's bytes and then removes the temp
            // file.
            destFile.outputStream().use { output ->
                tmp.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
            tmp.delete()
        }
    }

    /**
     * Rejects a missing or empty file before any network call. Sends one multipart part named
     * "file" and maps the server's data object into SyncUploadResult.
     */
    suspend fun uploadFile(file: File, originalName: String, mimeType: String): SyncUploadResult = withContext(Dispatchers.IO) {
        if (!file.exists() || file.length() <= 0L) {
            throw IllegalArgumentException("Missing upload file: ${file.absolutePath}")
        }

        val token = tokenProvider.getToken() ?: error("Missing auth token")
        // The boundary comes from the clock, so two uploads in the same millisecond get the same
        // boundary string.
        val boundary = "Boundary-${System.currentTimeMillis()}"
        val url = URL("$baseUrl/api/sync/upload")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 120_000
        }

        // Body layout: opening boundary line, part headers, blank line, raw file bytes, then CRLF
        // and the closing boundary ending in "--". The header strings are encoded as UTF-8, which
        // is Kotlin's default for toByteArray.
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray())
            output.write(
                ("Content-Disposition: form-data; name=\"file\"; filename=\"" +
                    escapeQuoted(originalName) + "\"\r\n")
                    .toByteArray()
            )
            output.write(("Content-Type: $mimeType\r\n\r\n").toByteArray())
            file.inputStream().use { input -> input.copyTo(output) }
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }

        val code = connection.responseCode
        val body = NetworkJson.readBody(connection)
        // The body is parsed as JSON even when the status is an error, so a non-JSON error page
        // throws a JSONException here before the message lookup runs.
        val root = JSONObject(body)
        if (code !in 200..299 || !root.optBoolean("success", false)) {
            // Looks for a message in this order: details, then a string error field, then the
            // generic text. Unlike ensureSuccess, it does not look inside an error object.
            val message = root.optString("details").takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: "Upload failed"
            error(message)
        }

        val data = root.optJSONObject("data") ?: JSONObject()
        SyncUploadResult(
            r2Key = data.optString("r2Key"),
            r2Url = data.optString("r2Url"),
            r2Bucket = data.optString("r2Bucket"),
            fileName = data.optString("fileName"),
            fileSize = data.optLongFlexible("fileSize"),
            mimeType = data.optString("mimeType")
        )
    }

    suspend fun deleteContent(serverContentId: String) = withContext(Dispatchers.IO) {
        val encodedId = URLEncoder.encode(serverContentId, "UTF-8")
        val url = URL("$baseUrl/api/sync/content/$encodedId")
        val root = requestJson(url, "DELETE")
        ensureSuccess(root, "Failed to delete content")
    }

    /**
     * Clamps limit to 1..500, so 0 becomes 1 and 1000 becomes 500. The time is sent as an ISO-8601
     * instant with its colons encoded as %3A. A null time or a blank cursor leaves that parameter
     * out.
     */
    private fun buildChangesUrl(lastSyncTimeEpochMs: Long?, cursor: String?, limit: Int): String {
        val params = mutableListOf<String>()
        params.add("limit=${limit.coerceIn(1, 500)}")
        if (lastSyncTimeEpochMs != null) {
            val isoTime = Instant.ofEpochMilli(lastSyncTimeEpochMs).toString()
            params.add("lastSyncTime=${URLEncoder.encode(isoTime, "UTF-8")}")
        }
        if (!cursor.isNullOrBlank()) {
            params.add("cursor=${URLEncoder.encode(cursor, "UTF-8")}")
        }
        val query = params.joinToString("&")
        return "$baseUrl/api/sync/content/changes?$query"
    }

    /**
     * Throws unless success is true. The message is taken from error.message, then a string error,
     * then message, then the fallback text.
     */
    private fun parseChanges(body: String): SyncChangesPage {
        val root = JSONObject(body)
        if (!root.optBoolean("success", false)) {
            val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("error").takeIf { it.isNotBlank() }
                ?: root.optString("message", "同步失败")
            error(message)
        }

        val data = root.optJSONObject("data") ?: JSONObject()
        val changesArray = data.optJSONArray("changes") ?: JSONArray()
        // A missing or unparsable serverTime becomes 0.
        val serverTime = parseIsoToEpochMs(data.optString("serverTime"))
        val hasMore = data.optBoolean("hasMore", false)
        // Only a JSON string is accepted as a cursor; a number or JSON null gives null.
        val nextCursor = data.opt("nextCursor") as? String

        // Skips entries that are not objects. The type is matched case-insensitively, so "upsert"
        // also works. Unknown types, and UPSERT entries without a content object, are dropped
        // rather than failing the page.
        val changes = (0 until changesArray.length()).mapNotNull { index ->
            val item = changesArray.optJSONObject(index) ?: return@mapNotNull null
            val type = item.optString("type")
            val contentId = item.optString("contentId")
            val updatedAt = parseIsoToEpochMs(item.optString("updatedAt"))

            when (type.uppercase()) {
                "UPSERT" -> {
                    val contentJson = item.optJSONObject("content") ?: return@mapNotNull null
                    val remoteContent = parseRemoteContent(contentJson)
                    SyncChange.Upsert(
                        contentId = contentId.ifBlank { remoteContent.id },
                        updatedAtEpochMs = updatedAt,
                        content = remoteContent
                    )
                }
                "DELETE" -> SyncChange.Delete(
                    contentId = contentId,
                    updatedAtEpochMs = updatedAt
                )
                else -> null
            }
        }

        return SyncChangesPage(
            changes = changes,
            serverTimeEpochMs = serverTime,
            hasMore = hasMore,
            nextCursor = nextCursor?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Builds one RemoteContent leniently. Plain string fields read through optString default to
     * "". Optional ones go through optStringOrNull. processingProgress and audioDuration become
     * null when optDouble returns NaN for a missing or non-numeric value. Image width and height
     * are null only when the key is absent or null. Dates use parseIsoToEpochMs, so an unparsable
     * optional date becomes 0, not null.
     */
    private fun parseRemoteContent(obj: JSONObject): RemoteContent {
        val fileStorages = obj.optJSONArray("fileStorages") ?: JSONArray()
        val fileList = (0 until fileStorages.length()).mapNotNull { i ->
            val file = fileStorages.optJSONObject(i) ?: return@mapNotNull null
            RemoteFileStorage(
                id = file.optString("id"),
                fileName = file.optString("fileName"),
                fileSize = file.optLongFlexible("fileSize"),
                mimeType = file.optString("mimeType"),
                originalName = file.optString("originalName"),
                r2Key = file.optString("r2Key"),
                r2Url = file.optString("r2Url"),
                r2Bucket = file.optString("r2Bucket"),
                uploadedAtEpochMs = parseIsoToEpochMs(file.optString("uploadedAt"))
            )
        }

        val tagsArray = obj.optJSONArray("tags") ?: JSONArray()
        // Keeps only string tags, trimmed. Blank entries and literal "null" entries are dropped,
        // so [" a ", "", 3] becomes ["a"].
        val tags = (0 until tagsArray.length()).mapNotNull { i ->
            tagsArray.optStringOrNull(i)?.takeIf { it.isNotBlank() }
        }

        return RemoteContent(
            id = obj.optString("id"),
            userId = obj.optString("userId"),
            serverContentId = obj.optStringOrNull("serverContentId"),
            folderId = obj.optStringOrNull("folderId"),
            title = obj.optStringOrNull("title"),
            extractedText = obj.optStringOrNull("extractedText"),
            rawTextContent = obj.optStringOrNull("rawTextContent"),
            polishedText = obj.optStringOrNull("polishedText"),
            indexSummary = obj.optStringOrNull("indexSummary"),
            indexEntryMarkdown = obj.optStringOrNull("indexEntryMarkdown"),
            source = obj.optString("source"),
            contentType = obj.optString("contentType"),
            syncStatus = obj.optStringOrNull("syncStatus"),
            processingStage = obj.optStringOrNull("processingStage"),
            processingStatus = obj.optString("processingStatus"),
            processingReason = obj.optStringOrNull("processingReason"),
            processingProgress = obj.optDouble("processingProgress").takeIf { !it.isNaN() },
            processingError = obj.optStringOrNull("processingError"),
            tags = tags,
            audioDurationSec = obj.optDouble("audioDuration").takeIf { !it.isNaN() },
            audioFileName = obj.optStringOrNull("audioFileName"),
            audioFileSize = obj.optLongOrNull("audioFileSize"),
            imageFileName = obj.optStringOrNull("imageFileName"),
            imageWidth = if (obj.has("imageWidth") && !obj.isNull("imageWidth")) obj.optInt("imageWidth") else null,
            imageHeight = if (obj.has("imageHeight") && !obj.isNull("imageHeight")) obj.optInt("imageHeight") else null,
            imageFileSize = obj.optLongOrNull("imageFileSize"),
            lastSyncAtEpochMs = obj.optStringOrNull("lastSyncAt")?.let { parseIsoToEpochMs(it) },
            lastSummarizedAtEpochMs = obj.optStringOrNull("lastSummarizedAt")?.let { parseIsoToEpochMs(it) },
            isInLatestSummary = obj.optBoolean("isInLatestSummary", false),
            createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")),
            updatedAtEpochMs = parseIsoToEpochMs(obj.optString("updatedAt")),
            fileStorages = fileList
        )
    }

    /**
     * Returns 0 for null, blank, or any text that Instant.parse rejects. A caller cannot tell
     * these cases apart from the epoch itself.
     */
    private fun parseIsoToEpochMs(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Numbers are truncated, so 12.9 gives 12. Numeric strings are parsed, so "12" gives 12.
     * "12.5", booleans and objects give 0.
     */
    private fun JSONObject.optLongFlexible(key: String): Long {
        if (!has(key) || isNull(key)) return 0L
        val value = opt(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Separates an absent or null key (null) from a present one. A present but unparsable value
     * still gives 0.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        return optLongFlexible(key)
    }

    // Treats empty strings and a literal "null" as missing
    private fun JSONObject.optStringOrNull(key: String): String? {
        // A non-string value such as a number gives null. " x " comes back as "x".
        if (!has(key) || isNull(key)) return null
        val value = opt(key) as? String ?: return null
        val normalized = value.trim()
        if (normalized.isEmpty() || normalized.equals("null", ignoreCase = true)) return null
        return normalized
    }

    private fun JSONArray.optStringOrNull(index: Int): String? {
        // Same rules as the object version: non-strings, blank text and "null" in any case give
        // null.
        val value = opt(index) as? String ?: return null
        val normalized = value.trim()
        if (normalized.isEmpty() || normalized.equals("null", ignoreCase = true)) return null
        return normalized
    }

    /**
     * Shared request path for the JSON endpoints. It sets auth and Accept headers, writes an
     * optional UTF-8 body, and returns the parsed body of a 2xx response. It throws on any other
     * status, with up to 300 characters of the response text in the message.
     */
    private suspend fun requestJson(
        url: URL,
        method: String,
        body: String? = null,
        contentType: String? = null
    ): JSONObject {
        // A missing token throws before any connection is opened.
        val token = tokenProvider.getToken() ?: error("缺少鉴权 Token")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // Content-Type and doOutput are set only when there is a body, so GET and DELETE go
            // out without a request body.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType ?: "application/json")
            }
            connectTimeout = 20_000
            readTimeout = 30_000
        }

        body?.let {
            connection.outputStream.use { output ->
                output.write(it.toByteArray(StandardCharsets.UTF_8))
            }
        }

        // Reading responseCode completes the request, so the body must already be written above.
        val code = connection.responseCode
        val text = NetworkJson.readBody(connection)
        if (code !in 200..299) {
            error("HTTP $code: ${text.take(300)}")
        }

        // A 2xx response whose body is not a JSON object throws a JSONException here.
        return JSONObject(text)
    }

    /**
     * A missing success key counts as failure. The message is looked up in this order:
     * error.message, a string error, details, then the fallback.
     */
    private fun ensureSuccess(root: JSONObject, fallback: String) {
        if (root.optBoolean("success", false)) return
        val message = root.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: root.optString("error").takeIf { it.isNotBlank() }
            ?: root.optString("details").takeIf { it.isNotBlank() }
            ?: fallback
        error(message)
    }

    /**
     * Always writes all five keys, whatever their values.
     */
    private fun SyncFileReference.toJson(): JSONObject = JSONObject()
        .put("fileName", this.fileName)
        .put("fileSize", this.fileSize)
        .put("mimeType", this.mimeType)
        .put("originalName", this.originalName)
        .put("r2Key", this.r2Key)

    /**
     * Replaces double quotes with underscores so the name stays one quoted parameter: a"b.txt
     * becomes a_b.txt.
     */
    private fun escapeQuoted(value: String): String = value.replace("\"", "_")
}
