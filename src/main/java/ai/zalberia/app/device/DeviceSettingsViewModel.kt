/*
 * Edits and syncs one device's settings through the shared snapshot store, exposing the result as
 * a single immutable UI state flow. The state is seeded from the store's resolved settings at
 * construction; loadSettings refreshes from the device and re-reads that resolution, while the
 * update methods change only the in-memory copy. saveSettings folds the selected mode into the
 * settings, pushes them, and on failure keeps them as a local draft. All state changes pass
 * through updateState, so coroutines on the IO dispatcher and calls from the UI can interleave
 * without losing writes.
 */
package ai.zalberia.app.device

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import ai.zalberia.app.core.locale.AppErrorLocalizer
import ai.zalberia.app.device.bluetooth.DeviceSettingsResolutionSource
import ai.zalberia.app.device.filesync.ble.shouldSuppressUserFacingBluetoothError

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DeviceSettingsViewModel(
    private val device: DeviceInfo,
) : ViewModel() {
    private val snapshotStore = AppGraph.deviceSnapshotStore
    /**
     * Seeded synchronously from whatever the store resolves now, so the screen has values before
     * any refresh runs.
     */
    private val _uiState = MutableStateFlow(
        DeviceSettingsUiState(
            settings = snapshotStore.resolvedSettings(device.id).settings,
            mode = snapshotStore.resolvedSettings(device.id).settings.resolvedInteractiveMode(),
        ),
    )
    val uiState: StateFlow<DeviceSettingsUiState> = _uiState.asStateFlow()

    /**
     * Both outcomes re-read the store's resolution, so a failed refresh still shows whatever
     * cached, draft or default settings the store falls back to.
     */
    fun loadSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            updateState { it.copy(isLoading = true, noticeMessage = null) }
            runCatching {
                snapshotStore.refreshSnapshot(device, owner = "device_settings")
            }.onSuccess {
                applyResolvedSettings()
                updateState { it.copy(isLoading = false) }
            }.onFailure { error ->
                applyResolvedSettings(
                    fallbackError = if (error.shouldSuppressUserFacingBluetoothError) {
                        null
                    } else {
                        AppErrorLocalizer.localize(
                            AppGraph.context,
                            error,
                            R.string.device_settings_load_failed,
                        )
                    },
                )
                updateState { it.copy(isLoading = false) }
            }
        }
    }

    fun saveSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            // Clears any earlier notice and resets its style so a stale error does not linger
            // while saving.
            updateState { it.copy(isSaving = true, noticeMessage = null, noticeStyle = NoticeStyle.SUCCESS) }
            // The selected mode is written twice: as the first copy argument of the mode block,
            // which keeps its shake value, and as the interactive field.
            val settings = uiState.value.settings
                .mergedWithPhaseOneDefaults()
                .copy(
                    mode = (uiState.value.settings.mode ?: DeviceSettings.Mode()).copy(uiState.value.mode),
                    interactive = uiState.value.mode,
                )
            runCatching {
                snapshotStore.pushSettings(settings, device, owner = "device_settings")
            }.onSuccess { result ->
                val savedSettings = result.resolvedSettings ?: settings.mergedWithPhaseOneDefaults()
                // Prefers the settings the push reports back; without them, the sent settings are
                // merged with the defaults again.
                updateState {
                    it.copy(
                        isSaving = false,
                        settings = savedSettings,
                        mode = savedSettings.resolvedInteractiveMode(),
                        noticeMessage = AppGraph.context.getString(R.string.device_settings_saved),
                        noticeStyle = NoticeStyle.SUCCESS,
                    )
                }
            }.onFailure { error ->
                snapshotStore.updateDraft(settings, deviceId = device.id)
                // The attempted settings were just stored as a draft, and the UI keeps its edited
                // settings, so the user can retry. A suppressed error still shows its message, but
                // as a warning.
                updateState {
                    it.copy(
                        isSaving = false,
                        noticeMessage = AppErrorLocalizer.localize(
                            AppGraph.context,
                            error,
                            R.string.error_action_failed,
                        ),
                        noticeStyle = if (error.shouldSuppressUserFacingBluetoothError) {
                            NoticeStyle.WARNING
                        } else {
                            NoticeStyle.ERROR
                        },
                    )
                }
            }
        }
    }

    /**
     * Changes only the selected mode; the settings' own mode block is updated from it during
     * saveSettings.
     */
    fun updateMode(mode: String) {
        updateState { it.copy(mode = mode) }
    }

    fun updateTomatoFocus(value: Int) {
        val settings = uiState.value.settings
        // With no tomato block yet, only the focus value replaces its counterpart in Tomato(25,
        // 5), and the other value comes from that default.
        val tomato = settings.tomato ?: DeviceSettings.Tomato(25, 5)
        updateSettings(settings.copy(tomato = tomato.copy(focus = value)))
    }

    fun updateTomatoBreak(value: Int) {
        val settings = uiState.value.settings
        val tomato = settings.tomato ?: DeviceSettings.Tomato(25, 5)
        updateSettings(settings.copy(tomato = tomato.copy(breakMinutes = value)))
    }

    fun updateBreathRhythm(value: String) {
        // Replaces the whole breath block with a new one built from this single value.
        updateSettings(uiState.value.settings.copy(breath = DeviceSettings.Breath(value)))
    }

    fun updateSound(value: String) {
        updateSettings(uiState.value.settings.copy(sounds = DeviceSettings.Sounds(value)))
    }

    fun updateShake(value: String) {
        // The shake choice is kept beside the current interactive mode in the mode block.
        val settings = uiState.value.settings
        updateSettings(settings.copy(mode = (settings.mode ?: DeviceSettings.Mode()).copy(shake = value)))
    }

    /**
     * Edits stay in memory only; nothing reaches the device or the store until saveSettings.
     */
    private fun updateSettings(settings: DeviceSettings) {
        updateState { it.copy(settings = settings) }
    }

    /**
     * A fallback error overrides both the message and the style. Without one, a cached snapshot
     * gives the cached notice in WARNING style, and only a live snapshot gives no notice and
     * SUCCESS.
     */
    private fun applyResolvedSettings(fallbackError: String? = null) {
        val resolved = snapshotStore.resolvedSettings(device.id)
        updateState {
            it.copy(
                settings = resolved.settings,
                mode = resolved.settings.resolvedInteractiveMode(),
                noticeMessage = fallbackError ?: when (resolved.source) {
                    DeviceSettingsResolutionSource.LIVE_SNAPSHOT -> null
                    DeviceSettingsResolutionSource.CACHED_SNAPSHOT -> AppGraph.context.getString(R.string.device_settings_notice_cached)
                    DeviceSettingsResolutionSource.LOCAL_DRAFT -> AppGraph.context.getString(R.string.device_settings_notice_local_draft)
                    else -> AppGraph.context.getString(R.string.device_settings_notice_defaults)
                },
                noticeStyle = when {
                    fallbackError != null -> NoticeStyle.ERROR
                    resolved.source == DeviceSettingsResolutionSource.LIVE_SNAPSHOT -> NoticeStyle.SUCCESS
                    else -> NoticeStyle.WARNING
                },
            )
        }
    }

    /**
     * Read and write happen as one atomic step, so two reducers running at once on the IO
     * dispatcher cannot overwrite each other.
     */
    private fun updateState(
        reducer: (DeviceSettingsUiState) -> DeviceSettingsUiState,
    ) {
        _uiState.update(reducer)
    }
}
