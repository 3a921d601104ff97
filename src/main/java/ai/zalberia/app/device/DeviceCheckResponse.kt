/*
 * Pairs an ownership status with device details that may be null.
 */
package ai.zalberia.app.device

data class DeviceCheckResponse(
    val status: DeviceOwnershipStatus,
    val device: DeviceCheckDevice?
)
