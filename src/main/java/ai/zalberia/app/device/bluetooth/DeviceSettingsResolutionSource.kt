/*
 * Lists the places a settings value can be resolved from.
 */
package ai.zalberia.app.device.bluetooth

enum class DeviceSettingsResolutionSource {
    LOCAL_DRAFT,
    LIVE_SNAPSHOT,
    CACHED_SNAPSHOT,
    DEFAULTS,
}
