/*
 * Lists the user's devices and shows each device's detail, settings and files pages in place of
 * the list. Two remembered values, the opened device and its page, decide what is drawn. While a
 * device is open, the function draws that page and returns before any list state is created. The
 * list loads from MyDevicesViewModel, shows status messages in a snackbar and errors inline. A
 * device is revoked only after an end-to-start swipe opens a confirmation dialog and the user
 * confirms.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import ai.zalberia.app.core.locale.AppFormatters
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.DeviceStatus
import ai.zalberia.app.device.MyDevicesViewModel
import ai.zalberia.app.ui.device.files.DeviceFilesScreen
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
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
import java.time.Instant

/**
 * The pages of one device that My devices opens inside itself; no route carries a device, so the
 * opened device and its page live in this screen's state.
 */
private enum class DevicePage { Detail, Settings, Files }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyDevicesScreen(
    onBack: () -> Unit,
    onOpenActivation: () -> Unit,
    viewModel: MyDevicesViewModel = viewModel(),
) {
    // Both values are held with plain remember, so they last only while this composable stays in
    // the composition.
    var openedDevice by remember { mutableStateOf<DeviceInfo?>(null) }
    var page by remember { mutableStateOf(DevicePage.Detail) }

    val device = openedDevice
    // The local copy of the delegated openedDevice lets the null check smart-cast device for the
    // branches below.
    if (device != null) {
        // Back from settings or files returns to the detail, back from the detail to the list.
        BackHandler {
            // This handler exists only while a device is open. On the list, system back goes to
            // whatever handler lies outside this screen.
            if (page == DevicePage.Detail) openedDevice = null else page = DevicePage.Detail
        }
        when (page) {
            // Back from the detail page clears openedDevice, while back from settings or files
            // only changes page, so the same device stays open.
            DevicePage.Detail -> DeviceDetailScreen(
                device = device,
                onBack = { openedDevice = null },
                onOpenSettings = { page = DevicePage.Settings },
                onOpenFiles = { page = DevicePage.Files },
            )
            DevicePage.Settings -> DeviceSettingsScreen(device = device, onBack = { page = DevicePage.Detail })
            DevicePage.Files -> DeviceFilesScreen(device = device, onBack = { page = DevicePage.Detail })
        }
        // Returning here skips all list composition. The list's remembered state leaves the
        // composition, so pendingRemoval starts at null again when openedDevice is cleared.
        return
    }

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var pendingRemoval by remember { mutableStateOf<DeviceInfo?>(null) }

    // Runs again each time the list comes back from a device's pages, so a rename shows at once.
    LaunchedEffect(Unit) {
        viewModel.loadDevices()
    }
    // The effect is keyed on the message text, so each new message shows once, and the same text
    // twice in a row does not show again. A new message cancels the running showSnackbar, which
    // suspends until dismissed. With an empty device list no snackbar is shown.
    LaunchedEffect(uiState.statusMessage) {
        val message = uiState.statusMessage
        if (message != null && uiState.devices.isNotEmpty()) snackbarHostState.showSnackbar(message)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsMyDevicesScreen.myDevicesTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsMyDevicesScreen.backIcon)
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.loadDevices() },
                        enabled = !uiState.isLoading,
                        content = ComposableSingletonsMyDevicesScreen.refreshIcon,
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // One bar covers both the loading and the submitting state.
            if (uiState.isLoading || uiState.isSubmitting) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            uiState.errorMessage?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The empty state appears only after loading ends. An empty list during loading falls
            // to the LazyColumn, which then holds only the bind button beneath the progress bar.
            if (uiState.devices.isEmpty() && !uiState.isLoading) {
                MyDevicesEmptyState(onOpenActivation = onOpenActivation)
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by device id, so each card's swipe state stays with its
                    // device across reloads and removals. Opening sets page to Detail before the
                    // device, so every device opens on its detail page.
                    items(uiState.devices, key = { it.id }) { item ->
                        SwipeToRemoveDeviceCard(
                            device = item,
                            onOpen = {
                                page = DevicePage.Detail
                                openedDevice = item
                            },
                            onRequestRemove = { pendingRemoval = item },
                        )
                    }
                    // The bind button follows the last card, so it is reached by scrolling to the
                    // end of the list.
                    item {
                        TextButton(
                            onClick = onOpenActivation,
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsMyDevicesScreen.bindNewText,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn after the Scaffold while a removal is pending. Confirm clears
    // pendingRemoval before calling revoke, so the dialog closes at once. Dismiss and cancel only
    // clear it and never call the view model.
    pendingRemoval?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = ComposableSingletonsMyDevicesScreen.removeTitleText,
            text = { Text(stringResource(R.string.device_remove_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemoval = null
                        viewModel.revoke(target)
                    },
                    content = ComposableSingletonsMyDevicesScreen.removeActionText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingRemoval = null },
                    content = ComposableSingletonsMyDevicesScreen.cancelText,
                )
            },
        )
    }
}

/**
 * The no-device texts and the bind button are centred in the space left below any progress bar or
 * error text. The button calls the same onOpenActivation as the list's bind button.
 */
@Composable
private fun MyDevicesEmptyState(onOpenActivation: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.device_no_device),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(R.string.device_no_device_message),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        Spacer(modifier = Modifier.size(20.dp))
        Button(onClick = onOpenActivation, content = ComposableSingletonsMyDevicesScreen.bindNewText)
    }
}

/**
 * A swipe from end to start asks for removal; the card always springs back, and the removal
 * waits for the confirmation dialog.
 */
@Composable
private fun SwipeToRemoveDeviceCard(
    device: DeviceInfo,
    onOpen: () -> Unit,
    onRequestRemove: () -> Unit,
) {
    // Returning false for every requested value keeps the box from settling on a dismissed state.
    // An end-to-start swipe only triggers onRequestRemove as a side effect.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onRequestRemove()
            false
        },
    )
    // Start-to-end dismissal is turned off, so only the end-to-start direction that requests
    // removal is allowed.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = ComposableSingletonsMyDevicesScreen.deleteSwipeBackground,
        enableDismissFromStartToEnd = false,
    ) {
        DeviceCard(device = device, onClick = onOpen)
    }
}

@Composable
private fun DeviceCard(device: DeviceInfo, onClick: () -> Unit) {
    val context = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null, empty or blank display name falls back to the unnamed string.
            Text(
                text = device.displayName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.device_unnamed),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = deviceStatusLabel(device.status),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // When lastSeen returns null, no last-seen line is drawn.
            AppFormatters.lastSeen(context, device.lastSeenAt)?.let { lastSeen ->
                Text(text = lastSeen, style = MaterialTheme.typography.bodySmall)
            }
            // A null boundAt draws no bound-at line.
            device.boundAt?.let { boundAt ->
                // An ISO instant is shown in the user's locale; anything else is shown as given.
                val date = runCatching { AppFormatters.dateTimeMedium(context, Instant.parse(boundAt).toEpochMilli()) }
                    .getOrDefault(boundAt)
                Text(
                    text = stringResource(R.string.device_bound_at, date),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            }
        }
    }
}

/**
 * The red strip shown under a device card while it is swiped away.
 */
@Composable
internal fun DeleteSwipeBackground() {
    // spacedBy with Alignment.End packs the label and icon against the end edge, the side an
    // end-to-start swipe uncovers, with 8.dp between them.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.device_swipe_remove),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelLarge,
        )
        // The icon has no content description, and the label beside it carries the text.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/**
 * Each of the five statuses maps to its own string, and REVOKED uses the unlinked text. There is
 * no else branch, so a new status needs a case here.
 */
@Composable
internal fun deviceStatusLabel(status: DeviceStatus): String =
    stringResource(
        when (status) {
            DeviceStatus.ACTIVE -> R.string.device_status_active
            DeviceStatus.PENDING -> R.string.device_status_pending
            DeviceStatus.SUSPENDED -> R.string.device_status_suspended
            DeviceStatus.REVOKED -> R.string.device_status_unlinked
            DeviceStatus.UNKNOWN -> R.string.device_status_unknown
        },
    )
