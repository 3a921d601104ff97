// Test harness for the backend stand-in (stubs/backend/server.js, a stand-in for the Zalberia
// backend): starts the Node server once per JVM on a free loopback port and gives the host
// Android's kind of HttpURLConnection (OkHttp-backed, so PATCH works).
package ai.zalberia.app.testing

import java.io.File
import java.net.URL
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/**
 * Usage: `BackendStandIn.baseUrl` (e.g. "http://127.0.0.1:41234") for apiBaseUrl and socketBaseUrl,
 * `BackendStandIn.tokenFor("user-1")` for a bearer token of that user. The server keeps each user's
 * data apart, so a test that wants a clean account uses a fresh user id. The first use starts the
 * server and installs the URL handler; the server ends with the JVM.
 */
object BackendStandIn {
    private const val URL_PROPERTY = "zalberia.backendStandIn.baseUrl"
    private const val HANDLER_PROPERTY = "zalberia.backendStandIn.urlHandler"

    /** Delay of each processing stage on the stand-in, kept short so tests see READY quickly. */
    const val STEP_MS = 150

    val baseUrl: String
        // Robolectric loads this object once per sandbox class loader; the system properties are
        // the JVM's, so every loader shares one server and one handler.
        get() = synchronized(System.getProperties()) {
            installOkHttpUrlHandler()
            System.getProperty(URL_PROPERTY) ?: start().also { System.setProperty(URL_PROPERTY, it) }
        }

    /** A JWT as the sign-in stand-in issues it: base64url header.payload.signature, payload {sub, exp}. */
    fun tokenFor(userId: String, ttlSeconds: Long = 3600): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val exp = System.currentTimeMillis() / 1000 + ttlSeconds
        val sub = userId.replace("\\", "\\\\").replace("\"", "\\\"")
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString("""{"sub":"$sub","exp":$exp}""".toByteArray())
        return "$header.$payload.stand-in"
    }

    /** Routes http(s) URLs through OkHttp, as on Android; the JDK's own handler refuses PATCH. */
    fun installOkHttpUrlHandler() {
        synchronized(System.getProperties()) {
            if (System.getProperty(HANDLER_PROPERTY) != null) return
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            System.setProperty(HANDLER_PROPERTY, "okhttp")
        }
    }

    private fun start(): String {
        val dir = File(System.getProperty("user.dir"), "stubs/backend")
        if (!File(dir, "node_modules/socket.io").isDirectory) {
            val npm = ProcessBuilder("npm", "ci", "--prefix", dir.path).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            check(npm.waitFor(5, TimeUnit.MINUTES) && npm.exitValue() == 0) { "npm ci in $dir failed" }
        }
        val process = ProcessBuilder("node", File(dir, "server.js").path, "0").apply {
            environment()["STEP_MS"] = STEP_MS.toString()
            // The server exits when its stdin closes, i.e. when this JVM ends however it ends.
            environment()["EXIT_ON_STDIN_END"] = "1"
        }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        drain("stand-in stderr") { process.errorStream.bufferedReader().forEachLine { System.err.println("[backend] $it") } }
        val stdout = process.inputStream.bufferedReader()
        val first = stdout.readLine()
        val port = first?.let { Regex("^LISTENING (\\d+)$").find(it)?.groupValues?.get(1) }
            ?: error("Backend stand-in did not start (first line: $first, exit: ${if (process.isAlive) "running" else process.exitValue()})")
        drain("stand-in stdout") { stdout.forEachLine { println("[backend] $it") } }
        return "http://127.0.0.1:$port"
    }

    private fun drain(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()
}
