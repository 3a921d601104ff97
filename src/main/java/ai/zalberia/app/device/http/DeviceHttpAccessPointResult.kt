/*
 * Outcome of a hotspot connect: a resolved endpoint, or joining manually through system settings.
 */
package ai.zalberia.app.device.http

sealed class DeviceHttpAccessPointResult {
    data class Connected(val resolved: ResolvedDeviceHttpEndpoint) : DeviceHttpAccessPointResult()
    data object ManualSettingsRequired : DeviceHttpAccessPointResult()
}
