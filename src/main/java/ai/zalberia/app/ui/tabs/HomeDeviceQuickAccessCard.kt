/*
 * Draws the Home tab's device card from a view model's UI state. The card asks the view model to
 * load devices when it enters composition. It then shows either a loading or no-device panel, or
 * the selected device with a dropdown picker, presence, battery and Bluetooth notice. Picking a
 * device and tapping refresh only call the view model, whose state changes recompose the card, and
 * adding a device goes through onOpenDevices. Only the picker's open flag is kept in the
 * composable.
 */
package ai.zalberia.app.ui.tabs

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.ui.device.bluetoothNoticeCompact
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The Home tab's device card: the selected device with its presence and battery, a compact
 * Bluetooth notice, a picker for another device and a refresh; with no device, a way to add one.
 */
@Composable
fun HomeDeviceQuickAccessCard(
    onOpenDevices: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HomeDeviceQuickAccessViewModel = viewModel(),
) {
    // Held for AppFormatters.percent, which takes a Context to format the battery level.
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so the picker is closed again after the
    // activity is recreated.
    var pickerOpen by remember { mutableStateOf(false) }

    // Keyed on the view model, so loading runs once each time the card enters composition rather
    // than on every recomposition. In MainScreen that means it runs again each time the Home tab
    // is reselected, since switching tabs removes the card.
    LaunchedEffect(viewModel) {
        viewModel.loadDevices()
    }

    Card(modifier = modifier.fillMaxWidth()) {
        val selected = uiState.selectedDevice
        // With no selected device the card shows a single panel and returns early, so nothing
        // below has to handle a null device.
        if (selected == null) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(if (uiState.isLoading) R.string.common_loading else R.string.device_no_device),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The explanation and the bind button wait until loading ends, so a slow load
                // reads as loading rather than as having no device.
                if (!uiState.isLoading) {
                    Text(text = stringResource(R.string.device_no_device_message), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onOpenDevices) {
                        Text(stringResource(R.string.device_bind_new))
                    }
                }
            }
            return@Card
        }

        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The Box gives the DropdownMenu its anchor, so the menu opens at the device-name
                // button.
                Box {
                    TextButton(onClick = { pickerOpen = true }) {
                        Text(
                            text = quickAccessDeviceName(selected),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = stringResource(R.string.common_select))
                    }
                    DropdownMenu(expanded = pickerOpen, onDismissRequest = { pickerOpen = false }) {
                        // Every device is listed, including the selected one, which is marked by
                        // comparing ids. Tapping an item closes the menu first and then asks the
                        // view model to select that device.
                        uiState.devices.forEach { device ->
                            DropdownMenuItem(
                                text = { Text(quickAccessDeviceName(device)) },
                                trailingIcon = if (device.id == selected.id) {
                                    { Text(stringResource(R.string.device_selected)) }
                                } else {
                                    null
                                },
                                onClick = {
                                    pickerOpen = false
                                    viewModel.selectDevice(device)
                                },
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = uiState.presence.label, style = MaterialTheme.typography.bodySmall)
                    // Battery details appear only when the state has a battery reading; the icon
                    // follows the charging flag.
                    uiState.battery?.let { battery ->
                        Icon(
                            imageVector = if (battery.charging) Icons.Default.BatteryChargingFull else Icons.Default.BatteryStd,
                            contentDescription = null,
                        )
                        Text(text = AppFormatters.percent(context, battery.level), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The notice is indented 12dp like the presence row above and shown in the error
                // colour.
                uiState.bluetoothNotice?.let { notice ->
                    Text(
                        text = bluetoothNoticeCompact(notice),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
            // Refresh only calls refreshSelectedDevice on the view model; the card changes once
            // the resulting state arrives.
            IconButton(onClick = { viewModel.refreshSelectedDevice() }) {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = stringResource(R.string.common_refresh))
            }
        }
    }
}

/**
 * A null or blank display name falls back to the unnamed-device string. The function is composable
 * only because it reads a string resource.
 */
@Composable
private fun quickAccessDeviceName(device: DeviceInfo): String =
    device.displayName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.device_unnamed)
