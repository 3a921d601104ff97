/*
 * Names where a snapshot came from: live over Bluetooth or HTTP, or the cache.
 */
package ai.zalberia.app.device.bluetooth

enum class DeviceSnapshotSource {
    BLUETOOTH_LIVE,
    HTTP_LIVE,
    BLUETOOTH_CACHE,
}
