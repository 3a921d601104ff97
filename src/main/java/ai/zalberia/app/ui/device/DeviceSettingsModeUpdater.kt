/*
 * Wraps the view model's mode update as a (String) -> Unit callback and forwards each value
 * unchanged.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceSettingsViewModel

internal class DeviceSettingsModeUpdater(
    private val viewModel: DeviceSettingsViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateMode(value)
    }
}
