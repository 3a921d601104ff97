/*
 * Merges owned devices with cached ones: owned entries stay first, and cached devices are appended
 * only when their id isn't already owned.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo

internal val knownDevicesMerge: suspend (List<DeviceInfo>, Map<String, DeviceInfo>) -> List<DeviceInfo> =
    { devices, cache ->
        val merged = devices.toMutableList()
        val ownedIds = devices.map { it.id }.toSet()
        cache.values
            .filter { it.id !in ownedIds }
            .forEach { merged += it }
        merged
    }
