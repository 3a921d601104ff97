/*
 * Draws one card for a device's ongoing file sync. The card shows the device name, a status line
 * built from the snapshot, a close button, and a progress bar for the current file. The status
 * line keeps only the parts that are present and puts " · " between them. The progress bar appears
 * only when the snapshot carries a current-file progress value. Closing is left entirely to the
 * caller through onClose.
 */
package ai.zalberia.app.feature.recent.ui.deviceSync

import ai.zalberia.app.R
import ai.zalberia.app.device.filesync.domain.DeviceFileSyncProgressSnapshot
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
 * A device's running file sync on Home: its name and stage, the clip in progress, files done of
 * all, and the current file's progress when known.
 */
@Composable
internal fun DeviceSyncBanner(
    snapshot: DeviceFileSyncProgressSnapshot,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The status column has weight 1f, so it fills the row and the close button stays at
            // the right edge however long the text is.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(snapshot.deviceName, style = MaterialTheme.typography.titleSmall)
                    // listOfNotNull drops any null part, so a snapshot without progressText or
                    // percentText shows only the stage label and the clip-index text joined by " ·
                    // ".
                    Text(
                        text = listOfNotNull(
                            snapshot.stage.label,
                            stringResource(R.string.recent_sync_clip_index, snapshot.currentIndex),
                            snapshot.progressText,
                            snapshot.percentText,
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The close button is always shown, whatever stage the snapshot is in.
                TextButton(onClick = onClose, content = lambda276044804)
            }
            // Copying the value into a local val lets the null check smart-cast it for the
            // progress lambda below.
            val fileProgress = snapshot.currentFileProgress
            if (fileProgress != null) {
                // The value is clamped before drawing, so 1.3 draws as a full bar and -0.2 as an
                // empty one.
                LinearProgressIndicator(
                    progress = { fileProgress.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 8.dp),
                )
            }
        }
    }
}
