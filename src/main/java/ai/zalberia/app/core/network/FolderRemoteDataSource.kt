/*
 * Wraps the server's folder endpoints as suspend calls run on the IO dispatcher, turning JSON
 * responses into folder summaries, folder detail payloads and content items. Every public method
 * builds a URL from baseUrl and sends it through requestJson, which attaches a bearer token and
 * throws on any non-2xx status. The response text is then parsed and checked by ensureSuccess,
 * which throws unless the envelope's success flag is true. Data is read from the envelope's "data"
 * field by the parse helpers, which turn missing fields into empty strings, nulls or zero
 * timestamps instead of failing.
 */
package ai.zalberia.app.core.network

import ai.zalberia.app.core.auth.TokenProvider
import ai.zalberia.app.core.network.model.FolderContentItem
import ai.zalberia.app.core.network.model.FolderDetailPayload
import ai.zalberia.app.core.network.model.FolderSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.BufferedReader
import java.time.Instant

class FolderRemoteDataSource(
    private val baseUrl: String,
    private val tokenProvider: TokenProvider,
) {
    /**
     * Entries of "data" that are not JSON objects are skipped, and a missing "data" array yields
     * an empty list rather than an error.
     */
    suspend fun fetchFolders(): List<FolderSummary> = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/folders")
        val text = requestJson(url, method = "GET", body = null)
        val root = JSONObject(text)
        ensureSuccess(root, "获取文件夹列表失败")
        val arr = root.optJSONArray("data") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                add(parseFolderSummary(it))
            }
        }
    }

    suspend fun fetchFolderDetail(folderId: String, page: Int = 1, limit: Int = 20): FolderDetailPayload =
        withContext(Dispatchers.IO) {
            // The id is form-encoded so characters such as "/" cannot change the path; URLEncoder
            // turns a space into "+".
            val encodedId = URLEncoder.encode(folderId, "UTF-8")
            val url = URL("$baseUrl/api/folders/$encodedId?page=$page&limit=$limit")
            val text = requestJson(url, method = "GET", body = null)
            val root = JSONObject(text)
            ensureSuccess(root, "获取文件夹详情失败")
            val data = root.optJSONObject("data") ?: JSONObject()
            val folderObj = data.optJSONObject("folder") ?: JSONObject()
            val contentsArr = data.optJSONArray("contents") ?: JSONArray()
            val contents = buildList {
                for (i in 0 until contentsArr.length()) {
                    val obj = contentsArr.optJSONObject(i) ?: continue
                    add(parseFolderContentItem(obj))
                }
            }
            // Server values win over the defaults. With 3 parsed items and no "total", total is 3.
            // A missing "page" echoes the requested page, and a missing "totalPages" becomes 1.
            FolderDetailPayload(
                folder = parseFolderSummary(folderObj),
                contents = contents,
                total = data.optInt("total", contents.size),
                page = data.optInt("page", page),
                totalPages = data.optInt("totalPages", 1),
            )
        }

    suspend fun createFolder(
        title: String,
        indexMarkdown: String? = null,
        color: String? = null,
        emoji: String? = null,
        order: Int? = null,
    ): FolderSummary = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/folders")
        // Only non-null optional arguments are written, so the server sees absent keys rather than
        // JSON nulls.
        val body = JSONObject().put("title", title).apply {
            if (indexMarkdown != null) put("indexMarkdown", indexMarkdown)
            if (color != null) put("color", color)
            if (emoji != null) put("emoji", emoji)
            if (order != null) put("order", order)
        }
        val text = requestJson(url, method = "POST", body = body.toString())
        val root = JSONObject(text)
        ensureSuccess(root, "创建文件夹失败")
        parseFolderSummary(root.optJSONObject("data") ?: JSONObject())
    }

    suspend fun updateFolder(
        folderId: String,
        title: String?,
        indexMarkdown: String?,
        color: String?,
        emoji: String?,
        order: Int?,
    ): FolderSummary = withContext(Dispatchers.IO) {
        val encodedId = URLEncoder.encode(folderId, "UTF-8")
        val url = URL("$baseUrl/api/folders/$encodedId")
        // A null argument leaves its key out of the body, so a call with every argument null sends
        // {}.
        val body = JSONObject().apply {
            if (title != null) put("title", title)
            if (indexMarkdown != null) put("indexMarkdown", indexMarkdown)
            if (color != null) put("color", color)
            if (emoji != null) put("emoji", emoji)
            if (order != null) put("order", order)
        }
        val text = requestJson(url, method = "PATCH", body = body.toString())
        val root = JSONObject(text)
        ensureSuccess(root, "更新文件夹失败")
        parseFolderSummary(root.optJSONObject("data") ?: JSONObject())
    }

    /**
     * Returns nothing useful; success is signalled only by requestJson and ensureSuccess not
     * throwing.
     */
    suspend fun deleteFolder(folderId: String) = withContext(Dispatchers.IO) {
        val encodedId = URLEncoder.encode(folderId, "UTF-8")
        val url = URL("$baseUrl/api/folders/$encodedId")
        val text = requestJson(url, method = "DELETE", body = null)
        val root = JSONObject(text)
        ensureSuccess(root, "删除文件夹失败")
    }

    suspend fun setContentFolder(contentId: String, folderId: String?) = withContext(Dispatchers.IO) {
        val encodedId = URLEncoder.encode(contentId, "UTF-8")
        val url = URL("$baseUrl/api/folders/content/$encodedId/folder")
        val body = JSONObject().apply {
            // Unlike updateFolder, a null folderId is sent as an explicit JSON null, so the key is
            // always present.
            put("folderId", folderId ?: JSONObject.NULL)
        }
        val text = requestJson(url, method = "PATCH", body = body.toString())
        val root = JSONObject(text)
        ensureSuccess(root, "更新内容所属文件夹失败")
    }

    suspend fun moveContents(contentIds: List<String>, folderId: String?) = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/folders/content/batch/folder")
        // The list is serialized as a JSON array of strings; an empty list is sent as [].
        val body = JSONObject().put("contentIds", JSONArray(contentIds)).apply {
            put("folderId", folderId ?: JSONObject.NULL)
        }
        val text = requestJson(url, method = "PATCH", body = body.toString())
        val root = JSONObject(text)
        ensureSuccess(root, "批量更新内容所属文件夹失败")
    }

    suspend fun generateDescription(folderId: String): FolderSummary = withContext(Dispatchers.IO) {
        val encodedId = URLEncoder.encode(folderId, "UTF-8")
        val url = URL("$baseUrl/api/folders/$encodedId/ai/description")
        // Sends an empty JSON object as the POST body and parses the folder returned in "data".
        val text = requestJson(url, method = "POST", body = "{}")
        val root = JSONObject(text)
        ensureSuccess(root, "AI生成空间描述失败")
        parseFolderSummary(root.optJSONObject("data") ?: JSONObject())
    }

    /**
     * Throws IllegalStateException when the token provider yields null. Both timeouts are in
     * milliseconds: 20 s to connect and 30 s to read.
     */
    private suspend fun requestJson(url: URL, method: String, body: String? = null): String {
        val token = tokenProvider.getToken()
            ?: error("缺少鉴权 Token")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // doOutput and Content-Type are set only when a body exists, so GET and DELETE
            // requests carry no body.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connectTimeout = 20_000
            readTimeout = 30_000
        }
        if (body != null) {
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        val text = readBody(conn)
        // A non-2xx status throws with at most the first 300 characters of the body, so a server
        // error envelope on such a status never reaches ensureSuccess.
        if (code !in 200..299) {
            error("HTTP $code: ${text.take(300)}")
        }
        return text
    }

    // Reads the error stream for non-2xx responses, falling back to the input stream when none is available.
    private fun readBody(conn: HttpURLConnection): String {
        val stream = try {
            if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        } catch (e: Throwable) {
            // If querying the status itself throws, the error stream is tried first, then the
            // input stream.
            conn.errorStream ?: conn.inputStream
        }
        return BufferedReader(stream.reader(Charsets.UTF_8)).use { it.readText() }
    }

    private fun ensureSuccess(root: JSONObject, fallback: String) {
        // A missing "success" counts as failure, so a 2xx response without the flag still throws.
        val ok = root.optBoolean("success", false)
        if (!ok) {
            // The message is taken from a nested error.message, then a string "error", then a
            // top-level "message", then the fallback, with blanks skipped. For example,
            // {"success":false,"error":{"message":"x"}} throws "x".
            val msg = root.optJSONObject("error")?.let { optStringOrNull(it, "message") }
                ?: optStringOrNull(root, "error")
                ?: optStringOrNull(root, "message")
                ?: fallback
            error(msg)
        }
    }

    /**
     * has() separates an absent order or contentCount (null) from a present one. A present value
     * that is null or not a number still becomes 0 through optInt.
     */
    private fun parseFolderSummary(obj: JSONObject): FolderSummary = FolderSummary(
        id = obj.optString("id"),
        title = obj.optString("title"),
        color = optStringOrNull(obj, "color"),
        emoji = optStringOrNull(obj, "emoji"),
        order = if (obj.has("order")) obj.optInt("order") else null,
        indexMarkdown = optStringOrNull(obj, "indexMarkdown"),
        createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")),
        updatedAtEpochMs = parseIsoToEpochMs(obj.optString("updatedAt")),
        contentCount = if (obj.has("contentCount")) obj.optInt("contentCount") else null,
    )

    /**
     * id, userId and contentType fall back to an empty string when missing, while the text fields
     * become null when missing, null, blank or not strings.
     */
    private fun parseFolderContentItem(obj: JSONObject): FolderContentItem = FolderContentItem(
        id = obj.optString("id"),
        userId = obj.optString("userId"),
        title = optStringOrNull(obj, "title"),
        indexSummary = optStringOrNull(obj, "indexSummary"),
        extractedText = optStringOrNull(obj, "extractedText"),
        rawTextContent = optStringOrNull(obj, "rawTextContent"),
        audioFileName = optStringOrNull(obj, "audioFileName"),
        contentType = obj.optString("contentType"),
        createdAtEpochMs = parseIsoToEpochMs(obj.optString("createdAt")),
        updatedAtEpochMs = parseIsoToEpochMs(obj.optString("updatedAt")),
        tags = buildList {
            // Only non-blank strings are kept; numbers, nulls and nested objects in "tags" are
            // dropped.
            val tagsArr = obj.optJSONArray("tags") ?: JSONArray()
            for (i in 0 until tagsArr.length()) {
                val raw = tagsArr.opt(i)
                if (raw is String && raw.isNotBlank()) add(raw)
            }
        },
    )

    /**
     * Instant.parse accepts only an ISO-8601 instant with a zone designator. Blank input, a time
     * without an offset, or any parse failure yields 0.
     */
    private fun parseIsoToEpochMs(value: String?): Long = try {
        if (!value.isNullOrBlank()) Instant.parse(value).toEpochMilli() else 0L
    } catch (e: Exception) {
        0L
    }

    /**
     * Returns null for a missing key, a JSON null, a non-string value or a blank string, so a
     * numeric value of 5 gives null rather than "5".
     */
    private fun optStringOrNull(obj: JSONObject, key: String): String? =
        if (!obj.has(key) || obj.isNull(key)) null else (obj.opt(key) as? String)?.takeIf { it.isNotBlank() }
}
