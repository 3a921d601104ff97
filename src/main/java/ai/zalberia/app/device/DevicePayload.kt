package ai.zalberia.app.device

/**
 * Firmware-reported device payload.
 *
 * All fields are nullable to keep the data class lenient.
 */
data class DevicePayload(
    val macAddress: String? = null,
    val clientId: String? = null,
    val board: Board? = null,
    val application: Application? = null
) {
    /**
     * Board details as reported by firmware; mac may be present here even when the top-level
     * macAddress is null.
     */
    data class Board(
        val mac: String?,
        val name: String?,
        val type: String?
    )

    /**
     * Firmware build metadata; every field may be absent.
     */
    data class Application(
        val name: String?,
        val version: String?,
        val compileTime: String?,
        val idfVersion: String?,
        val elfSha256: String?
    )
}
