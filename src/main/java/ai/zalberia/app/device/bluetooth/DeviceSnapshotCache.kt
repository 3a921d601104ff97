/*
 * Keeps the latest snapshot for each device in a private SharedPreferences file. The codec encodes
 * it under a key made of a prefix and the device id, so it can be loaded back later.
 */
package ai.zalberia.app.device.bluetooth

import android.content.Context
import android.content.SharedPreferences

class DeviceSnapshotCache(
    context: Context,
    private val codec: BluetoothDevicePayloadCodec,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE)

    fun load(deviceId: String): DeviceSnapshot? {
        val rawValue = preferences.getString(cacheKey(deviceId), null) ?: return null
        return codec.decodeCachedSnapshot(deviceId, rawValue)
    }

    fun save(snapshot: DeviceSnapshot) {
        // The snapshot is relabelled as BLUETOOTH_CACHE before it is encoded, so the stored
        // payload carries the cache source instead of the live one.
        preferences.edit()
            .putString(cacheKey(snapshot.deviceId), codec.encodeCachedSnapshot(snapshot.cachedCopy()))
            .apply()
    }

    fun remove(deviceId: String) {
        preferences.edit().remove(cacheKey(deviceId)).apply()
    }

    private fun cacheKey(deviceId: String): String = "$CacheKeyPrefix$deviceId"

    private companion object {
        const val PreferencesFileName = "device_snapshot_cache"
        const val CacheKeyPrefix = "com.zalberia.device.snapshot."
    }
}
