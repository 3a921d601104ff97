/*
 * Stores one selected device id in private shared preferences; save overwrites it, clear removes
 * it, and reads give null when unset.
 */
package ai.zalberia.app.device

import android.content.Context

/**
 * Persists the device id selected on Home.
 */
class HomeSelectedDeviceStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "home_selected_device",
            Context.MODE_PRIVATE,
        )

    fun selectedDeviceId(): String? = preferences.getString(KEY_SELECTED_DEVICE_ID, null)

    fun saveSelectedDeviceId(deviceId: String) {
        // apply writes to disk in the background but updates memory at once, so a following read
        // sees the new id.
        preferences.edit().putString(KEY_SELECTED_DEVICE_ID, deviceId).apply()
    }

    fun clearSelectedDeviceId() {
        preferences.edit().remove(KEY_SELECTED_DEVICE_ID).apply()
    }

    private companion object {
        const val KEY_SELECTED_DEVICE_ID = "selected_device_id"
    }
}
