/*
 * Pairs a required DeviceState with optional identity, version and timestamp fields.
 */
package ai.zalberia.app.device

data class DeviceStateResponse(
    val deviceId: String?,
    val state: DeviceState,
    val version: Int?,
    val updatedAt: String?,
    val lastSeenAt: String?,
)
