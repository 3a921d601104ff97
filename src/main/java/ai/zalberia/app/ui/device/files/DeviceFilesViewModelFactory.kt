/*
 * Creates DeviceFilesViewModel with its device argument, which a factory without arguments cannot
 * pass to the constructor.
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.device.DeviceInfo
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DeviceFilesViewModelFactory(
    private val application: Application,
    private val device: DeviceInfo,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any other requested class with IllegalArgumentException, which keeps the
        // unchecked cast below valid.
        require(modelClass.isAssignableFrom(DeviceFilesViewModel::class.java)) {
            "Unknown ViewModel class"
        }
        return DeviceFilesViewModel(application, device) as T
    }
}
