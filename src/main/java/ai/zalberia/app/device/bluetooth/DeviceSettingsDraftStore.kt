/*
 * Keeps one settings draft per device in a private SharedPreferences file. The key is a fixed
 * prefix plus the device id, and the codec turns drafts into strings and back.
 */
package ai.zalberia.app.device.bluetooth

import android.content.Context
import android.content.SharedPreferences

class DeviceSettingsDraftStore(
    context: Context,
    private val codec: BluetoothDevicePayloadCodec,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE)

    fun load(deviceId: String): DeviceSettingsDraft? {
        // When nothing is stored under the key, this returns null without calling the codec.
        val rawValue = preferences.getString(cacheKey(deviceId), null) ?: return null
        return codec.decodeSettingsDraft(deviceId, rawValue)
    }

    fun save(draft: DeviceSettingsDraft) {
        // apply() updates memory at once and writes to disk later. Saving again for the same
        // device replaces the earlier draft.
        preferences.edit()
            .putString(cacheKey(draft.deviceId), codec.encodeSettingsDraft(draft))
            .apply()
    }

    fun remove(deviceId: String) {
        preferences.edit().remove(cacheKey(deviceId)).apply()
    }

    private fun cacheKey(deviceId: String): String = "$CacheKeyPrefix$deviceId"

    private companion object {
        const val PreferencesFileName = "device_settings_drafts"
        const val CacheKeyPrefix = "com.zalberia.device.settingsDraft."
    }
}
