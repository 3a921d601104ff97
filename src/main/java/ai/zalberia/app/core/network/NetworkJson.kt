package ai.zalberia.app.core.network

import java.io.BufferedReader
import java.net.HttpURLConnection

/**
 * Response reading shared by the remote data sources.
 */
object NetworkJson {
    /**
     * Reads the whole response body as UTF-8: the input stream for a 2xx status, otherwise the
     * error stream, falling back to the input stream when there is none. A response without any
     * readable body gives an empty string, so callers still report the HTTP status.
     */
    fun readBody(connection: HttpURLConnection): String {
        val stream = runCatching {
            if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
        }.getOrElse {
            runCatching { connection.errorStream ?: connection.inputStream }.getOrNull()
        } ?: return ""
        return BufferedReader(stream.reader(Charsets.UTF_8)).use { it.readText() }
    }
}
