/*
 * Runs the device-activation flow, with the view model as the only owner of state and actions. The
 * screen collects uiState, and the current ActivationStep decides which section to show: scanning
 * and the device list, Wi-Fi entry, waiting for binding, or success. Each button calls a matching
 * view-model method, and new state comes back through uiState. The permission result and every
 * ON_RESUME both refresh Bluetooth availability and the SSID prefill, so any change made outside
 * the app shows up on return. A notice card and a settings helper cover missing permission or
 * Bluetooth being off, and three resolvers map each notice to its title, message and short text.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import ai.zalberia.app.device.ActivationStep
import ai.zalberia.app.device.BlufiScannedDevice
import ai.zalberia.app.device.DeviceActivationViewModel
import ai.zalberia.app.device.filesync.ble.BluetoothAvailabilityNotice
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Runtime permissions the BluFi scan and connection need: the Bluetooth pair from Android 12,
 * fine location before it. Fine location also lets the current Wi-Fi name be read for the prefill.
 */
private fun bluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12 and up: the scan and connect permissions, plus fine location, which Wi-Fi
        // name reads still need.
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    } else {
        // Below Android 12, scanning is gated by location alone.
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Stateless except for the snackbar host; every step change comes from the view model's uiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceActivationScreen(
    onBack: () -> Unit,
    viewModel: DeviceActivationViewModel = viewModel(),
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The grant results are ignored; the view model re-checks availability itself, which also
    // covers a partial grant.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        viewModel.refreshBluetoothAvailability()
        // Called after the refresh because reading the current SSID needs the location permission
        // that may just have been granted.
        viewModel.prefillCurrentSsid()
    }

    // Keyed on the view model, so the token provider is installed once per view-model instance,
    // not on every recomposition.
    LaunchedEffect(viewModel) {
        val tokenLoader = DeviceActivationTokenLoader()
        viewModel.setTokenProvider { tokenLoader.loadToken() }
    }
    // Bluetooth may have been turned on or a permission granted in the system settings meanwhile.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both owner and view model, so the observer is registered again if either changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshBluetoothAvailability()
                viewModel.prefillCurrentSsid()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of DisposableEffect, this value is the DisposableEffectResult
        // whose dispose runs when a key changes or the screen leaves composition.
        DeviceActivationObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the message itself: the effect runs again only when the text changes, so the same
    // failure is shown once, and a null message returns at once.
    LaunchedEffect(uiState.bindMessage) {
        val message = uiState.bindMessage ?: return@LaunchedEffect
        snackbarHostState.showDeviceBindingFailed(context, message)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDeviceActivationScreen.`lambda-1`,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDeviceActivationScreen.`lambda-2`)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The indicator is drawn above every step, so the user always sees where they are in
            // the flow.
            ActivationStepIndicator(current = uiState.activationStep)

            // The notice card appears only while uiState holds a notice; both of its actions use
            // the notice that is current at that moment.
            uiState.bluetoothNotice?.let { notice ->
                BluetoothNoticeCard(
                    notice = notice,
                    onRequestPermission = { permissionLauncher.launch(bluetoothPermissions()) },
                    onOpenSettings = { openBluetoothNoticeSettings(context, notice) },
                )
            }

            // Exhaustive over ActivationStep, so adding a step will not compile until it gets a
            // section here.
            when (uiState.activationStep) {
                ActivationStep.SEARCH -> {
                    // While a scan runs, only a stop button and an indeterminate bar are offered,
                    // so a second scan cannot be started.
                    if (uiState.isScanning) {
                        OutlinedButton(
                            onClick = { viewModel.stopScan() },
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsDeviceActivationScreen.`lambda-7`,
                        )
                        Text(stringResource(R.string.device_scanning_nearby))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        Button(onClick = { viewModel.startScan() }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.device_start_scan))
                        }
                    }
                    // The "no devices" text needs all three conditions: an empty list, no scan
                    // running, and a status message present, so an empty list alone shows nothing.
                    if (uiState.devices.isEmpty() && !uiState.isScanning && uiState.statusMessage != null) {
                        Text(stringResource(R.string.device_no_devices_found))
                    }
                    // Devices are listed under the scan controls even during a scan, so a device
                    // can be tapped to connect as soon as it appears.
                    uiState.devices.forEach { device ->
                        ScannedDeviceRow(device = device, onClick = { viewModel.connect(device) })
                    }
                }
                // The fields show the SSID and password from uiState; each keystroke goes back
                // through the view model.
                ActivationStep.WIFI -> WifiConfigurationSection(viewModel, uiState.wifiSsid, uiState.wifiPassword)
                ActivationStep.WAITING_DEVICE -> {
                    // The waiting view stays while no failure message exists or while a bind is in
                    // progress, so a retry switches back to waiting even though the old message is
                    // still set.
                    if (uiState.bindMessage == null || uiState.isBinding) {
                        Text(stringResource(R.string.device_binding_wait))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        Text(
                            text = stringResource(R.string.device_binding_failed),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // After a failed bind the user can either retry the bind or disconnect.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { viewModel.retryBind() },
                                content = ComposableSingletonsDeviceActivationScreen.`lambda-4`,
                            )
                            OutlinedButton(
                                onClick = { viewModel.disconnect() },
                                content = ComposableSingletonsDeviceActivationScreen.`lambda-5`,
                            )
                        }
                    }
                }
                // Success offers only the same onBack exit as the top bar.
                ActivationStep.SUCCESS -> {
                    Text(
                        text = stringResource(R.string.device_binding_success),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The button fills the width, so it is the main action on the final step.
                    Button(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsDeviceActivationScreen.`lambda-3`,
                    )
                }
            }

            // The status and error messages are drawn below whichever step section is showing,
            // whatever the step.
            uiState.statusMessage?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodyMedium)
            }
            uiState.errorMessage?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                // An error before any device was connected is retried by scanning again.
                if (uiState.activationStep == ActivationStep.SEARCH) {
                    TextButton(
                        onClick = { viewModel.startScan() },
                        content = ComposableSingletonsDeviceActivationScreen.`lambda-6`,
                    )
                }
            }
        }
    }
}

/**
 * Shows every step in a row; the current step is bold, and any step whose order is at or below the
 * current one is in the primary color. With current.order = 2, steps of order 1 and 2 are primary
 * and later ones are dimmed to 50% alpha.
 */
@Composable
private fun ActivationStepIndicator(current: ActivationStep) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = stringResource(R.string.device_current_step),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // entries keeps declaration order, so the row's order depends on how the enum is
            // declared, not on the order values.
            ActivationStep.entries.forEach { step ->
                Text(
                    text = "${step.order}. ${activationStepLabel(step)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (step == current) FontWeight.Bold else FontWeight.Normal,
                    color = if (step.order <= current.order) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    },
                )
            }
        }
    }
}

/**
 * Exhaustive when, so a new ActivationStep needs a label resource here before the code compiles.
 */
@Composable
private fun activationStepLabel(step: ActivationStep): String =
    stringResource(
        when (step) {
            ActivationStep.SEARCH -> R.string.device_step_select_device
            ActivationStep.WIFI -> R.string.device_step_enter_wifi
            ActivationStep.WAITING_DEVICE -> R.string.device_step_waiting_device
            ActivationStep.SUCCESS -> R.string.device_step_done
        },
    )

/**
 * The whole card is the tap target, and a tap connects to this device; the address and RSSI fill
 * one format string.
 */
@Composable
private fun ScannedDeviceRow(device: BlufiScannedDevice, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = device.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                text = stringResource(R.string.device_address_rssi, device.address, device.rssi),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The text fields are controlled by the view model: they show what is passed in and write each
 * change back through the setters.
 */
@Composable
private fun WifiConfigurationSection(viewModel: DeviceActivationViewModel, ssid: String, password: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.device_wifi_setup_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(text = stringResource(R.string.device_wifi_setup_notice), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = ssid,
            onValueChange = { viewModel.setWifiSsid(it) },
            label = ComposableSingletonsDeviceActivationScreen.`lambda-8`,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { viewModel.setWifiPassword(it) },
            label = ComposableSingletonsDeviceActivationScreen.`lambda-9`,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // configureWifi receives the ssid and password this composition was given, which are the
        // values the fields currently display.
        Button(
            onClick = { viewModel.configureWifi(ssid, password) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsDeviceActivationScreen.`lambda-10`,
        )
    }
}

/**
 * A permission request is offered only for a missing permission; a settings link is offered for
 * every notice except an unsupported device, which has no action.
 */
@Composable
private fun BluetoothNoticeCard(
    notice: BluetoothAvailabilityNotice,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = bluetoothNoticeTitle(notice), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(text = bluetoothNoticeMessage(notice), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (notice == BluetoothAvailabilityNotice.PERMISSION_REQUIRED) {
                    Button(onClick = onRequestPermission, content = ComposableSingletonsDeviceActivationScreen.`lambda-3`)
                }
                if (notice != BluetoothAvailabilityNotice.UNSUPPORTED) {
                    TextButton(onClick = onOpenSettings) {
                        Text(stringResource(R.string.bluetooth_notice_open_settings))
                    }
                }
            }
        }
    }
}

/**
 * A missing permission opens the app's own settings page, Bluetooth turned off the Bluetooth one.
 */
private fun openBluetoothNoticeSettings(context: Context, notice: BluetoothAvailabilityNotice) {
    // The package URI opens this app's details page, where its permissions can be changed.
    val intent = if (notice == BluetoothAvailabilityNotice.PERMISSION_REQUIRED) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    } else {
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    }
    // NEW_TASK lets the call start from a non-Activity context; runCatching drops any failure to
    // start, so the tap simply does nothing.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Covers every notice value; a new value needs a resource here and in the two resolvers below.
 */
@Composable
internal fun bluetoothNoticeTitle(notice: BluetoothAvailabilityNotice): String =
    stringResource(
        when (notice) {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED -> R.string.bluetooth_notice_permission_title
            BluetoothAvailabilityNotice.POWERED_OFF -> R.string.bluetooth_notice_powered_off_title
            BluetoothAvailabilityNotice.UNSUPPORTED -> R.string.bluetooth_notice_unsupported_title
        },
    )

/**
 * Gives the longer explanation shown under the title in the notice card.
 */
@Composable
internal fun bluetoothNoticeMessage(notice: BluetoothAvailabilityNotice): String =
    stringResource(
        when (notice) {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED -> R.string.bluetooth_notice_permission_message
            BluetoothAvailabilityNotice.POWERED_OFF -> R.string.bluetooth_notice_powered_off_message
            BluetoothAvailabilityNotice.UNSUPPORTED -> R.string.bluetooth_notice_unsupported_message
        },
    )

/**
 * Maps each notice to a short text resource, using the same exhaustive pattern as the title and
 * message resolvers.
 */
@Composable
internal fun bluetoothNoticeCompact(notice: BluetoothAvailabilityNotice): String =
    stringResource(
        when (notice) {
            BluetoothAvailabilityNotice.PERMISSION_REQUIRED -> R.string.bluetooth_notice_permission_compact
            BluetoothAvailabilityNotice.POWERED_OFF -> R.string.bluetooth_notice_powered_off_compact
            BluetoothAvailabilityNotice.UNSUPPORTED -> R.string.bluetooth_notice_unsupported_compact
        },
    )
