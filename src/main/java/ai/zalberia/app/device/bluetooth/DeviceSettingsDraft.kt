/*
 * Pairs a device id with a settings value and the time it was updated, in milliseconds.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceSettings

data class DeviceSettingsDraft(
    val deviceId: String,
    val settings: DeviceSettings,
    val updatedAtMillis: Long,
)
