/*
 * Holds the device settings screen's state: the edited settings, the selected mode, load and save
 * flags, and an optional styled notice.
 */
package ai.zalberia.app.device

data class DeviceSettingsUiState(
    val settings: DeviceSettings = DeviceSettings(),
    val mode: String = "focus",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val noticeMessage: String? = null,
    val noticeStyle: NoticeStyle = NoticeStyle.SUCCESS,
)
