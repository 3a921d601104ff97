/*
 * Carries a firmware version string that defaults to null when omitted.
 */
package ai.zalberia.app.device

data class DeviceFirmware(
    val version: String? = null
)
