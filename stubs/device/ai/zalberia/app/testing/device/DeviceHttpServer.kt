// Stand-in for the Zalberia recording device: its HTTP API (plain JSON, no auth) on a loopback
// port, as DeviceHttpClient calls it — status, state, settings, clock, the file list in pages of
// at most 50, file bytes, download-complete deletes and the end of a transfer session. Errors are
// non-2xx with {"message"}. While the device's HTTP is off, every request is dropped unanswered.
package ai.zalberia.app.testing.device

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class DeviceHttpServer(private val device: DeviceStandIn) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(4) { Thread(it, "device-stand-in-http").apply { isDaemon = true } }

    val port: Int get() = server.address.port

    fun start() {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        if (!device.httpEnabled) return
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").mapNotNull {
            it.split("=", limit = 2).takeIf { pair -> pair.size == 2 }?.let { (k, v) -> k to v }
        }.toMap()
        when {
            exchange.requestMethod == "GET" && path == "/api/status" ->
                json(exchange, 200, JSONObject().put("status", "ok").put("name", device.bluFiName).put("mac", device.hardwareId))
            exchange.requestMethod == "GET" && path == "/api/device/state" ->
                json(exchange, 200, JSONObject().put("state", device.stateJson(withSettings = false)))
            exchange.requestMethod == "GET" && path == "/api/settings" ->
                json(exchange, 200, JSONObject().put("settings", device.settings()))
            exchange.requestMethod == "POST" && path == "/api/settings" -> {
                val body = body(exchange) ?: return error(exchange, 400, "Settings must be a JSON object")
                device.applySettings(body)
                json(exchange, 200, JSONObject().put("status", "success").put("settings", device.settings()))
            }
            exchange.requestMethod == "POST" && path == "/api/device/time" -> {
                val body = body(exchange)?.takeIf { it.has("timestamp_ms") }
                    ?: return error(exchange, 400, "timestamp_ms is required")
                device.setClock(body.getLong("timestamp_ms"), body.optInt("timezone_offset_minutes"), null)
                json(exchange, 200, JSONObject().put("status", "success"))
            }
            exchange.requestMethod == "GET" && path == "/api/files" -> listFiles(exchange, query)
            exchange.requestMethod == "DELETE" && path.startsWith("/api/files/download-complete/") ->
                when (device.completeDownload(path.removePrefix("/api/files/download-complete/"))) {
                    DeviceStandIn.Outcome.DONE -> json(exchange, 200, JSONObject().put("status", "success"))
                    DeviceStandIn.Outcome.NOT_FOUND -> error(exchange, 404, "File not found")
                    DeviceStandIn.Outcome.LOCKED -> error(exchange, 409, "File is being written")
                }
            exchange.requestMethod == "POST" && path == "/api/transfers/end" -> {
                device.endTransfer()
                json(exchange, 200, JSONObject().put("status", "success"))
            }
            exchange.requestMethod == "GET" && !path.startsWith("/api/") -> sendFile(exchange, path.removePrefix("/"))
            else -> error(exchange, 404, "Not found")
        }
    }

    private fun listFiles(exchange: HttpExchange, query: Map<String, String>) {
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
        val names = device.fileNames()
        val page = JSONArray()
        names.drop(offset).take(limit).mapNotNull(device::recording).forEach { recording ->
            page.put(
                JSONObject().put("name", recording.name).put("type", "file").put("size", recording.file.length())
                    .put("locked", recording.locked).put("modified_time", recording.recordedAtSeconds)
                    .put("recording_time", recording.recordedAtSeconds).put("duration_ms", recording.durationMs)
                    .put("sample_rate", recording.sampleRate).put("crc32", recording.crc32Hex()),
            )
        }
        json(
            exchange,
            200,
            JSONObject().put("status", "success").put("files", page).put("offset", offset).put("total", names.size)
                .put("has_more", offset + page.length() < names.size),
        )
    }

    private fun sendFile(exchange: HttpExchange, name: String) {
        val recording = device.recording(name) ?: return error(exchange, 404, "File not found")
        if (recording.locked) return error(exchange, 409, "File is being written")
        val bytes = recording.bytes()
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun body(exchange: HttpExchange): JSONObject? =
        runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()

    private fun error(exchange: HttpExchange, status: Int, message: String) =
        json(exchange, status, JSONObject().put("message", message))

    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
