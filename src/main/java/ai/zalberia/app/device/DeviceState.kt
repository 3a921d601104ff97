/*
 * Groups device readings into nested immutable value classes, so equality and copy work field by
 * field.
 */
package ai.zalberia.app.device

/**
 * Reported device state; every top-level block is optional.
 */
data class DeviceState(
    val audioSpeaker: AudioSpeaker? = null,
    val screen: Screen? = null,
    val battery: Battery? = null,
    val network: Network? = null,
    val chip: Chip? = null,
    val deviceTime: DeviceTime? = null,
    val recordingCount: Int? = null,
    val uploadedCount: Int? = null,
) {
    data class AudioSpeaker(val volume: Int)

    data class Screen(val brightness: Int, val theme: String?)

    data class Battery(val level: Int, val charging: Boolean)

    /**
     * Only localIp has a default, so callers must pass type, ssid and signal, even when null.
     */
    data class Network(val type: String?, val ssid: String?, val signal: String?, val localIp: String? = null)

    data class Chip(val temperature: Double)

    /**
     * Unlike Screen and Network, DeviceTime has no nullable fields, so a present block carries all
     * three values.
     */
    data class DeviceTime(
        val timestamp: Long,
        val timezone: String,
        val timezoneOffset: Int,
    )
}
