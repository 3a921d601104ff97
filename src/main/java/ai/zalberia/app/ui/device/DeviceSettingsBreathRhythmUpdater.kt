/*
 * Wraps the view model's breath rhythm update as a (String) -> Unit callback and passes each value
 * through unchanged.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.device.DeviceSettingsViewModel

internal class DeviceSettingsBreathRhythmUpdater(
    private val viewModel: DeviceSettingsViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateBreathRhythm(value)
    }
}
