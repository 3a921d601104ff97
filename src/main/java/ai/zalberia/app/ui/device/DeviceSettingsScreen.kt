/*
 * Shows and edits one device's settings. The view model comes from DeviceSettingsViewModelFactory
 * under a key built from the device id, its uiState flow drives every section, and loadSettings
 * runs when the screen enters composition. Each section reads its current value from uiState and
 * passes a tap to a callback object that receives the chosen option string or the stepped number.
 * The Save button calls saveSettings. Option chips, steppers and section headers are small private
 * composables used by all sections.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceSettings
import ai.zalberia.app.device.DeviceSettingsViewModel
import ai.zalberia.app.device.NoticeStyle
import ai.zalberia.app.ui.theme.Success
import ai.zalberia.app.ui.theme.Warning
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * These are the raw option values shown as chips, and the chosen string goes unchanged to the
 * section's callback. Matching against the stored value ignores case, so a stored "bamboo" still
 * selects the "Bamboo" chip.
 */
private val interactiveModeOptions = listOf("focus", "free")
private val breathRhythmOptions = listOf("4-4-4-4", "4-7-8")
private val whiteNoiseOptions = listOf("Bamboo", "Bonfire", "City", "Cloudy", "Forest", "Rainy", "Sea", "Soft", "Train", "Wind")
private val shakeModeOptions = listOf("dice", "quote")

/**
 * The default view model key includes device.id, so each device gets its own
 * DeviceSettingsViewModel in the owning store, and reopening the same device reuses the existing
 * one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSettingsScreen(
    device: DeviceInfo,
    onBack: () -> Unit,
    viewModel: DeviceSettingsViewModel = viewModel(
        key = "device_settings_${device.id}",
        factory = DeviceSettingsViewModelFactory(device),
    ),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Each callback is remembered with the view model as its key, so every recomposition passes
    // the same instance and a new one is built only when the view model changes.
    val onModeChange = remember(viewModel) { DeviceSettingsModeUpdater(viewModel) }
    val onFocusChange = remember(viewModel) { DeviceSettingsTomatoFocusUpdater(viewModel) }
    val onBreakChange = remember(viewModel) { DeviceSettingsTomatoBreakUpdater(viewModel) }
    val onBreathChange = remember(viewModel) { DeviceSettingsBreathRhythmUpdater(viewModel) }
    val onSoundChange = remember(viewModel) { DeviceSettingsSoundUpdater(viewModel) }
    val onShakeChange = remember(viewModel) { DeviceSettingsShakeUpdater(viewModel) }

    // This runs loadSettings each time the screen enters composition, for example on every return
    // from the detail page, and again if the view model instance changes.
    LaunchedEffect(viewModel) {
        viewModel.loadSettings()
    }

    val settings = uiState.settings
    // When the settings carry no pomodoro block, the steppers show 25 and 5. One tap on plus then
    // sends 26 to the focus callback.
    val tomato = settings.tomato ?: DeviceSettings.Tomato(25, 5)
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDeviceSettingsScreen.`lambda-1`,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDeviceSettingsScreen.`lambda-2`)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The bar shows loading only. Saving is shown by the Save button's label instead.
            if (uiState.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            uiState.noticeMessage?.let { message ->
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = when (uiState.noticeStyle) {
                        NoticeStyle.SUCCESS -> Success
                        NoticeStyle.WARNING -> Warning
                        NoticeStyle.ERROR -> MaterialTheme.colorScheme.error
                    },
                )
            }

            // Selected values come from different places: the mode chips read uiState.mode, while
            // the shake chips read settings.mode?.shake. A null value selects no chip.
            SettingsSection(R.string.device_settings_section_interactive_mode) {
                OptionChips(interactiveModeOptions, uiState.mode, onModeChange, ComposableSingletonsDeviceSettingsScreen.`lambda-4`)
            }
            SettingsSection(R.string.device_settings_section_pomodoro) {
                // Focus minutes are bounded to 1..120 and break minutes to 1..60.
                Stepper(R.string.device_settings_focus_minutes, tomato.focus, 1..120, onFocusChange)
                Stepper(R.string.device_settings_break_minutes, tomato.breakMinutes, 1..60, onBreakChange)
            }
            SettingsSection(R.string.device_settings_section_breathing) {
                OptionChips(breathRhythmOptions, settings.breath?.rhythm, onBreathChange, ComposableSingletonsDeviceSettingsScreen.`lambda-8`)
            }
            SettingsSection(R.string.device_settings_section_white_noise) {
                OptionChips(whiteNoiseOptions, settings.sounds?.sound, onSoundChange, ComposableSingletonsDeviceSettingsScreen.`lambda-3`)
            }
            SettingsSection(R.string.device_settings_section_shake_mode) {
                OptionChips(shakeModeOptions, settings.mode?.shake, onShakeChange, ComposableSingletonsDeviceSettingsScreen.`lambda-5`)
            }

            // The button is disabled while isSaving is true, so further taps are ignored until
            // that flag clears. Its label switches to the saving text from the same flag.
            Button(
                onClick = { viewModel.saveSettings() },
                enabled = !uiState.isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (uiState.isSaving) R.string.device_settings_saving else R.string.common_save))
            }
        }
    }
}

/**
 * Content is emitted inside this column, so two Steppers in one section get the same 8.dp gaps as
 * the title.
 */
@Composable
private fun SettingsSection(titleRes: Int, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(titleRes),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OptionChips(
    options: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    label: @Composable (String) -> Unit,
) {
    // Chips wrap onto new rows when they don't fit. A chip is selected when its option equals
    // selected ignoring case, so a null selected leaves every chip unselected. A tap calls
    // onSelect even on the chip that is already selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(
                selected = option.equals(selected, ignoreCase = true),
                onClick = { onSelect(option) },
                label = { label(option) },
            )
        }
    }
}

/**
 * Each tap sends the neighbouring value clamped into range, and a button is disabled at its bound.
 * With value 1 in 1..120, minus is off and plus sends 2. With an out-of-range 130, plus is off and
 * minus sends 129 clamped to 120.
 */
@Composable
private fun Stepper(labelRes: Int, value: Int, range: IntRange, onValueChange: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = stringResource(labelRes), modifier = Modifier.weight(1f))
        IconButton(
            onClick = { onValueChange((value - 1).coerceIn(range)) },
            enabled = value > range.first,
            content = ComposableSingletonsDeviceSettingsScreen.`lambda-6`,
        )
        Text(text = value.toString(), fontWeight = FontWeight.SemiBold)
        IconButton(
            onClick = { onValueChange((value + 1).coerceIn(range)) },
            enabled = value < range.last,
            content = ComposableSingletonsDeviceSettingsScreen.`lambda-7`,
        )
    }
}

/**
 * The option is lowercased before matching, so "Forest" and "forest" get the same string. Any
 * unlisted option is shown as given.
 */
@Composable
internal fun whiteNoiseLabel(option: String): String =
    when (option.lowercase()) {
        "bamboo" -> stringResource(R.string.device_settings_noise_bamboo)
        "bonfire" -> stringResource(R.string.device_settings_noise_bonfire)
        "city" -> stringResource(R.string.device_settings_noise_city)
        "cloudy" -> stringResource(R.string.device_settings_noise_cloudy)
        "forest" -> stringResource(R.string.device_settings_noise_forest)
        "rainy" -> stringResource(R.string.device_settings_noise_rainy)
        "sea" -> stringResource(R.string.device_settings_noise_sea)
        "soft" -> stringResource(R.string.device_settings_noise_soft)
        "train" -> stringResource(R.string.device_settings_noise_train)
        "wind" -> stringResource(R.string.device_settings_noise_wind)
        else -> option
    }

/**
 * Matching here is exact, so "Free" falls to the else branch and is shown unchanged.
 */
@Composable
internal fun interactiveModeLabel(option: String): String =
    when (option) {
        "free" -> stringResource(R.string.device_settings_option_interactive_free)
        "focus" -> stringResource(R.string.device_settings_option_interactive_focus)
        else -> option
    }

/**
 * Matching is exact here as well, and unknown values are shown as given.
 */
@Composable
internal fun shakeModeLabel(option: String): String =
    when (option) {
        "dice" -> stringResource(R.string.device_settings_option_shake_dice)
        "quote" -> stringResource(R.string.device_settings_option_shake_quote)
        else -> option
    }
