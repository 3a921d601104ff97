package ai.zalberia.app.device

/**
 * Pairs the settings with optional device id, version and update time.
 */
data class DeviceSettingsResponse(
    val deviceId: String?,
    val settings: DeviceSettings,
    val version: Int?,
    val updatedAt: String?,
)
