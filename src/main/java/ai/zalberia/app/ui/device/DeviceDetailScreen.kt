/*
 * Shows one bound device: a header with its name and presence, its reported runtime state, a
 * hotspot connect action, a file-sync summary and documentation links. The view model is keyed by
 * device id, so each device has its own instance, and the device state is reloaded on every
 * ON_RESUME. The hotspot attempt runs in the screen's coroutine scope and reports through two
 * local MutableState holders: a busy flag and an error text. Renaming is a dialog driven by a
 * nullable draft, where null means closed. Status values are formatted per field, and the signal
 * strength can be parsed from either dBm or a word.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.device.DeviceDetailViewModel
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceState
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Opened through the platform URI handler from the docs card, as is the guide link below.
 */
private const val DEVICE_FAQ_URL = "https://zalberia.ai/docs/device/faq"
private const val DEVICE_HARDWARE_GUIDE_URL = "https://zalberia.ai/docs/device/hardware"

/**
 * Screen state comes from the view model's uiState; hotspot progress, hotspot error and the rename
 * draft are local to this composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    device: DeviceInfo,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFiles: () -> Unit,
    viewModel: DeviceDetailViewModel = viewModel(
        key = "device_detail_${device.id}",
        factory = DeviceDetailViewModelFactory(device),
    ),
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as the delegated value, so connectHotspot receives the
    // holder rather than one snapshot of uiState.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // Held as MutableState objects instead of delegated vars, so they can be passed to
    // connectHotspot as they are.
    val isConnectingHotspot = remember { mutableStateOf(false) }
    val hotspotErrorMessage = remember { mutableStateOf<String?>(null) }
    // null means the rename dialog is closed; any string, even an empty one, opens it with that
    // text.
    var renameDraft by remember { mutableStateOf<String?>(null) }

    // The device's state is loaded each time the screen resumes; the view model's cooldown keeps
    // quick returns from reloading it.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is replaced when the lifecycle owner or the view model changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.loadDeviceState()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression, this is the DisposableEffectResult whose dispose runs on key
        // change or when the screen leaves composition.
        DeviceDetailObserverDisposable(lifecycleOwner, observer)
    }

    // A null or blank display name falls back to the unnamed text; both the top bar and the header
    // use this result.
    val name = uiState.device.displayName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.device_unnamed)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(name) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDeviceDetailScreen.`lambda-1`)
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.refresh() },
                        enabled = !uiState.isRefreshing,
                        content = ComposableSingletonsDeviceDetailScreen.`lambda-2`,
                    )
                    IconButton(onClick = onOpenSettings, content = ComposableSingletonsDeviceDetailScreen.`lambda-7`)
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
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                        modifier = Modifier.weight(1f),
                    )
                    // Seeds the draft with the current name, or with "" when there is none, which
                    // opens the dialog; it is disabled while a rename is in flight.
                    IconButton(
                        onClick = { renameDraft = uiState.device.displayName.orEmpty() },
                        enabled = !uiState.isRenaming,
                        content = ComposableSingletonsDeviceDetailScreen.`lambda-6`,
                    )
                }
                Text(text = uiState.presence.label, color = Color.White)
                // A syncing line is added to the header for as long as a refresh runs.
                if (uiState.isRefreshing) {
                    Text(text = stringResource(R.string.device_detail_syncing), color = Color.White)
                }
            }

            uiState.errorMessage?.let { message ->
                Text(text = message, color = MaterialTheme.colorScheme.error)
            }

            // A null runtimeState shows the waiting text instead of any values.
            DeviceStatusSection(state = uiState.runtimeState)

            // The coroutine belongs to rememberCoroutineScope, so it is cancelled if the screen
            // leaves composition mid-attempt.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        connectHotspot(context, viewModel, isConnectingHotspot, hotspotErrorMessage, uiStateHolder)
                    }
                },
                enabled = !isConnectingHotspot.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (isConnectingHotspot.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        text = stringResource(R.string.device_connect_hotspot_connecting),
                        modifier = Modifier.padding(start = 8.dp),
                    )
                } else {
                    Text(stringResource(R.string.device_connect_hotspot))
                }
            }
            // The hotspot error is drawn just under the button.
            hotspotErrorMessage.value?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }

            // Tapping anywhere on the summary card opens the device's files through onOpenFiles.
            DeviceFileSummaryCard(summary = uiState.summary, onClick = onOpenFiles)

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = stringResource(R.string.device_docs_title),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onClick = { uriHandler.openUri(DEVICE_FAQ_URL) }) {
                        Text(stringResource(R.string.device_docs_faq))
                    }
                    TextButton(onClick = { uriHandler.openUri(DEVICE_HARDWARE_GUIDE_URL) }) {
                        Text(stringResource(R.string.device_docs_hardware_guide))
                    }
                }
            }
        }
    }

    // Confirm closes the dialog first and then renames with the draft from this composition, which
    // is the text last typed; dismiss and outside taps discard it.
    renameDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { renameDraft = null },
            title = ComposableSingletonsDeviceDetailScreen.`lambda-5`,
            text = {
                OutlinedTextField(value = draft, onValueChange = { renameDraft = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameDraft = null
                        viewModel.renameDevice(draft)
                    },
                    content = ComposableSingletonsDeviceDetailScreen.`lambda-3`,
                )
            },
            dismissButton = {
                TextButton(onClick = { renameDraft = null }, content = ComposableSingletonsDeviceDetailScreen.`lambda-4`)
            },
        )
    }
}

/**
 * Each part (battery, volume, brightness, chip temperature, network) is drawn only when the state
 * reports it; a null state shows only the waiting text.
 */
@Composable
private fun DeviceStatusSection(state: DeviceState?) {
    val context = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.device_status_section_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            if (state == null) {
                Text(text = stringResource(R.string.device_status_waiting_sync), style = MaterialTheme.typography.bodyMedium)
            }
            state?.battery?.let { battery ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The charging icon is chosen by the charging flag; the icon has no content
                    // description because the percent next to it carries the information.
                    Icon(
                        imageVector = if (battery.charging) Icons.Default.BatteryChargingFull else Icons.Default.BatteryStd,
                        contentDescription = null,
                    )
                    Text(text = AppFormatters.percent(context, battery.level), modifier = Modifier.padding(start = 8.dp))
                }
            }
            state?.audioSpeaker?.let { StatusRow(stringResource(R.string.device_status_volume), AppFormatters.percent(context, it.volume)) }
            state?.screen?.let { StatusRow(stringResource(R.string.device_status_brightness), AppFormatters.percent(context, it.brightness)) }
            // One decimal in the locale from currentLocale, so 41.26 is shown as 41.3 with that
            // locale's decimal separator.
            state?.chip?.let {
                StatusRow(
                    stringResource(R.string.device_status_chip_temp),
                    String.format(AppFormatters.currentLocale(context), "%.1f °C", it.temperature),
                )
            }
            // The SSID is used when known, else the network type; signalLabel always returns text,
            // so only a null SSID and type together drop the first part.
            state?.network?.let { network ->
                StatusRow(
                    stringResource(R.string.device_status_wifi),
                    listOfNotNull(network.ssid ?: network.type, signalLabel(network.signal)).joinToString(" · "),
                )
            }
        }
    }
}

@Composable
private fun StatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/**
 * The device reports its signal as a word or as dBm; either is shown as strong, medium or weak.
 */
@Composable
private fun signalLabel(signal: String?): String {
    // " -58 dBm" becomes -58 and maps to strong; -70 maps to medium and -80 to weak. The suffix
    // match is case-sensitive, so "-58 DBM" stays unparsed and falls through to the word match,
    // where it comes out unknown.
    val dbm = signal?.trim()?.removeSuffix("dBm")?.trim()?.toIntOrNull()
    val id = when {
        // The thresholds are inclusive, so exactly -60 is strong and exactly -75 is medium.
        dbm != null && dbm >= -60 -> R.string.device_signal_strong
        dbm != null && dbm >= -75 -> R.string.device_signal_medium
        dbm != null -> R.string.device_signal_weak
        else -> when (signal?.lowercase(Locale.US)) {
            "strong", "good", "excellent" -> R.string.device_signal_strong
            "medium", "fair" -> R.string.device_signal_medium
            "weak", "poor" -> R.string.device_signal_weak
            else -> R.string.device_signal_unknown
        }
    }
    // A null signal, or a word not in the lists, gives the unknown label; Locale.US keeps the
    // lowercasing of the words independent of the user's locale.
    return stringResource(id)
}

/**
 * The first matching case wins: empty, then issues, then active, then completed. With trackedCount
 * 5, issueCount 1 and activeCount 2, the issues text is shown.
 */
@Composable
private fun DeviceFileSummaryCard(summary: DeviceFileSyncDeviceSummary, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = stringResource(R.string.device_files_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(
                    when {
                        // A tracked count of zero always shows the empty text, whatever the other
                        // counts hold.
                        summary.trackedCount == 0 -> R.string.device_files_summary_empty
                        summary.issueCount > 0 -> R.string.device_files_summary_issues
                        summary.activeCount > 0 -> R.string.device_files_summary_active
                        else -> R.string.device_files_summary_completed
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
