package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceSettingsViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds only DeviceSettingsViewModel bound to the given device. Any other requested class throws
 * IllegalArgumentException.
 */
class DeviceSettingsViewModelFactory(
    private val device: DeviceInfo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(DeviceSettingsViewModel::class.java)) {
            return DeviceSettingsViewModel(device) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
