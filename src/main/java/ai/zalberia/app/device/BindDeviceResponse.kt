/*
 * Result of binding a device: only deviceId is required, and every other field defaults to null.
 */
package ai.zalberia.app.device

data class BindDeviceResponse(
    val deviceId: String,
    val xiaozhiDeviceId: String? = null,
    val xiaozhiAgentId: Int? = null,
    val activationCode: String? = null,
    val mqtt: Map<String, String>? = null,
    val websocket: Map<String, String>? = null,
    val firmware: Map<String, String>? = null
)
