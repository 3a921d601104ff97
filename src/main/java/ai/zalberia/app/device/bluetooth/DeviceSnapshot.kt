/*
 * Holds one device's runtime state and optional settings as fetched at a given time, tagged with
 * where they came from.
 */
package ai.zalberia.app.device.bluetooth

import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.DeviceState

data class DeviceSnapshot(
    val deviceId: String,
    val runtimeState: DeviceState,
    val settingsSnapshot: DeviceSettings?,
    val fetchedAtMillis: Long,
    val source: DeviceSnapshotSource,
) {
    /**
     * This is null whenever settingsSnapshot is null.
     */
    val resolvedSettings: DeviceSettings?
        get() = settingsSnapshot?.mergedWithPhaseOneDefaults()

    val isCached: Boolean
        get() = source == DeviceSnapshotSource.BLUETOOTH_CACHE

    /**
     * Keeps every field, including fetchedAtMillis, and changes only the source to cache.
     */
    fun cachedCopy(): DeviceSnapshot = copy(
        source = DeviceSnapshotSource.BLUETOOTH_CACHE,
    )
}
