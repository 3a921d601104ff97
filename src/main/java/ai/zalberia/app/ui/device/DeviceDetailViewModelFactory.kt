/*
 * A factory that builds a DeviceDetailViewModel for the given device and throws
 * IllegalArgumentException for any class that cannot hold one.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceDetailViewModel
import ai.zalberia.app.device.DeviceInfo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DeviceDetailViewModelFactory(
    private val device: DeviceInfo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(DeviceDetailViewModel::class.java)) {
            // The unchecked cast holds because the check above confirmed that T can accept a
            // DeviceDetailViewModel.
            return DeviceDetailViewModel(device) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
