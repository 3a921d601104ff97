/*
 * Network location of a device's HTTP server; baseUrl always includes the port.
 */
package ai.zalberia.app.device.http

data class DeviceHttpEndpoint(
    val host: String,
    val port: Int = 80,
    val scheme: String = "http"
) {
    val baseUrl: String
        get() = "$scheme://$host:$port"
}
