/*
 * Pairs the settings that were chosen with the source they came from.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceSettings

data class DeviceSettingsResolution(
    val settings: DeviceSettings,
    val source: DeviceSettingsResolutionSource,
)
