/*
 * Shows the file-sync state of one device. A view model made for that device supplies a UI state
 * whose summary, presence label and record list drive a single lazy list. The list opens with a
 * metrics card, then holds either one empty-state card or one row per record. DeviceFileRecordCard
 * draws a single record and hands Ignore and Delete to callbacks. Which of those buttons appear
 * depends only on the record's isFinalState and canRequestDelete flags.
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.R
import ai.zalberia.app.device.DeviceInfo
import ai.zalberia.app.device.filesync.domain.DeviceFileManagementStatus
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncDeviceSummary
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default view model is keyed by device id, so each device gets its own instance in the
 * owner's ViewModelStore. With a fixed key, opening a second device under the same owner would
 * return the first device's view model and its state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceFilesScreen(
    device: DeviceInfo,
    onBack: () -> Unit,
    viewModel: DeviceFilesViewModel = viewModel(
        key = "device_files_${device.id}",
        factory = DeviceFilesViewModelFactory(LocalContext.current.applicationContext as Application, device),
    ),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Read once, so the emptiness test and the item count below use the same list.
    val records = uiState.records

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsDeviceFilesScreen.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDeviceFilesScreen.backIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The metrics card is the first item in both branches, so the summary stays visible
            // even when there are no records.
            item {
                DeviceFilesMetrics(summary = uiState.summary, presenceLabel = uiState.presence.label)
            }
            if (records.isEmpty()) {
                item {
                    Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsDeviceFilesScreen.emptyState)
                }
            } else {
                val itemContent = ItemContent(records, viewModel)
                // Each row is keyed by its record id, so rows keep their identity and scroll
                // position across updates. Ids must be unique within the list, because LazyColumn
                // rejects duplicate keys.
                items(
                    count = records.size,
                    key = ItemKey({ _, record -> (record as DeviceFileSyncRecord).id }, records),
                    contentType = ItemContentType(records),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

@Composable
private fun DeviceFilesMetrics(summary: DeviceFileSyncDeviceSummary, presenceLabel: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A name that is empty or only whitespace is replaced by the fallback string resource.
            Text(
                text = summary.deviceName.ifBlank { stringResource(R.string.device_files_device_name_fallback) },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = presenceLabel, style = MaterialTheme.typography.bodySmall)
            // Three equal-weight columns split the row width evenly between the active, issue and
            // completed counts.
            Row(modifier = Modifier.fillMaxWidth()) {
                Metric(R.string.device_files_metric_active, summary.activeCount, Modifier.weight(1f))
                Metric(R.string.device_files_metric_issues, summary.issueCount, Modifier.weight(1f))
                Metric(R.string.device_files_metric_done, summary.completedCount, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Metric(labelRes: Int, value: Int, modifier: Modifier) {
    Column(modifier = modifier) {
        // The count is shown above its label as a plain decimal, with no grouping separators.
        Text(text = value.toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(text = stringResource(labelRes), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * One device file: its 1-based clip number, name, status, transfer progress and failure, with
 * Ignore while the record is not final and Delete while the device copy may still be removed.
 */
@Composable
fun DeviceFileRecordCard(
    index: Int,
    record: DeviceFileSyncRecord,
    onIgnore: () -> Unit,
    onDelete: () -> Unit,
) {
    val status = record.managementStatus
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.device_files_clip_index, index),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Only the ISSUE status is drawn in the error colour; every other status uses the
                // primary colour.
                Text(
                    text = status.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (status == DeviceFileManagementStatus.ISSUE) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                )
            }
            Text(
                text = record.remoteFileName,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A progress bar appears only when the status is TRANSFERRING and a progress value
            // exists. The value is clamped into 0..1, so 1.4 draws a full bar and -0.2 an empty
            // one.
            record.progress?.takeIf { status == DeviceFileManagementStatus.TRANSFERRING }?.let { progress ->
                LinearProgressIndicator(progress = { progress.toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
            // The failure text shows only in the ISSUE status, so a message left on a record in
            // another status stays hidden.
            record.failureMessage?.takeIf { status == DeviceFileManagementStatus.ISSUE }?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            // The button row is added only when at least one button applies, so a final record
            // that cannot be deleted gets no empty row and no extra spacing. A non-final,
            // deletable record shows both Ignore and Delete.
            if (!record.isFinalState || record.canRequestDelete) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!record.isFinalState) {
                        OutlinedButton(onClick = onIgnore, content = ComposableSingletonsDeviceFilesScreen.ignoreButtonContent)
                    }
                    if (record.canRequestDelete) {
                        TextButton(onClick = onDelete, content = ComposableSingletonsDeviceFilesScreen.deleteButtonContent)
                    }
                }
            }
        }
    }
}
