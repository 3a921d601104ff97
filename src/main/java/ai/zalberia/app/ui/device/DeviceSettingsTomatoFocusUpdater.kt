/*
 * Wraps the view model's tomato focus update as an (Int) -> Unit callback and passes each value
 * through unchanged.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceSettingsViewModel

internal class DeviceSettingsTomatoFocusUpdater(
    private val viewModel: DeviceSettingsViewModel
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateTomatoFocus(value)
    }
}
