/*
 * Wraps the view model's tomato break update as an (Int) -> Unit callback and passes each value
 * through unchanged.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceSettingsViewModel

internal class DeviceSettingsTomatoBreakUpdater(
    private val viewModel: DeviceSettingsViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateTomatoBreak(value)
    }
}
