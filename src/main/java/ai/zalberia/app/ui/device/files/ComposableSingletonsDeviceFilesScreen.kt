/*
 * Keeps the fixed pieces of the device files screen as lambdas on one object, each created once:
 * the top bar title, the back icon, the body of the card shown when no records exist, and the
 * contents of the ignore and delete buttons. None of them captures outside state. Each reads only
 * string resources and the current MaterialTheme, so callers can hand over the same instance every
 * time. The receivers set where each lambda can go: emptyState needs a ColumnScope, and the two
 * button contents need a RowScope. The two button lambdas share one layout of a 16dp icon, a 4dp
 * spacer and a label, and differ only in icon and text.
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.HideSource
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stable Compose lambdas extracted from [DeviceFilesScreen].
 */
internal object ComposableSingletonsDeviceFilesScreen {

    /**
     * Top bar title.
     */
    internal val title: @Composable (() -> Unit) = {
        Text(
            stringResource(R.string.device_files_title)
        )
    }

    /**
     * Back navigation icon.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back)
        )
    }

    /**
     * Card content shown when there are no file records.
     */
    internal val emptyState: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This is the headline of the empty state. The enclosing Column's spacedBy(6.dp) puts
            // a 6dp gap between it and the subtitle below.
            Text(
                text = stringResource(R.string.device_files_empty_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The subtitle uses onSurface at 70% opacity, so it reads as secondary to the headline
            // above it.
            Text(
                text = stringResource(R.string.device_files_empty_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
        }
    }

    /**
     * Ignore button content: icon (16.dp), spacer and label.
     */
    internal val ignoreButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.HideSource,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(
            stringResource(R.string.device_files_ignore)
        )
    }

    /**
     * Delete button content: icon (16.dp), spacer and label.
     */
    internal val deleteButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(
            stringResource(R.string.common_delete)
        )
    }
}
