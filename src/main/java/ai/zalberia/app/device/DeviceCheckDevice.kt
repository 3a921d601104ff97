/*
 * Holds one device's id, display name, status, hardware id and lastSeenAt and boundAt strings,
 * where all but id and status may be null.
 */
package ai.zalberia.app.device

data class DeviceCheckDevice(
    val id: String,
    val displayName: String?,
    val status: DeviceStatus,
    val hardwareId: String?,
    val lastSeenAt: String?,
    val boundAt: String?
)
