/*
 * Shows a titled list of device audio-processing tasks, one rounded card per task in the order
 * given. Each card has the file name, a line joining the status label and description, and a
 * progress bar. A retry button appears only when the task says it can retry. The list passes the
 * retry callback down already bound to its own task, so each row only needs a plain no-argument
 * callback.
 */
package ai.zalberia.app.feature.recent.ui.deviceProcessing

import ai.zalberia.app.R
import ai.zalberia.app.device.filesync.domain.DeviceAudioProcessingTask
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The uploads of recordings taken from a device, one row each; a failed one offers retry.
 */
@Composable
internal fun DeviceUploadTaskList(
    tasks: List<DeviceAudioProcessingTask>,
    onRetry: (DeviceAudioProcessingTask) -> Unit,
) {
    // The heading is always drawn, even when tasks is empty, so an empty list shows only the
    // title.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.recent_uploads),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each row gets a new lambda that captures its own task, so a click reports exactly that
        // row's task to the caller.
        tasks.forEach { task ->
            DeviceUploadTaskRow(task = task, onRetry = { onRetry(task) })
        }
    }
}

@Composable
private fun DeviceUploadTaskRow(
    task: DeviceAudioProcessingTask,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The weighted text column takes all width the retry button leaves, which keeps the
            // button at the row's end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(task.displayFileName, style = MaterialTheme.typography.titleSmall)
                    Text(
                        text = "${task.statusLabel} · ${task.statusDescription}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // For a task that cannot retry, no button is drawn and its space goes to the text
                // column.
                if (task.canRetry) {
                    TextButton(onClick = onRetry, content = lambda1634888042)
                }
            }
            // The progress is passed as a lambda, so the indicator reads normalizedProgress when
            // it draws rather than during composition.
            LinearProgressIndicator(
                progress = { task.normalizedProgress.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp),
            )
        }
    }
}
