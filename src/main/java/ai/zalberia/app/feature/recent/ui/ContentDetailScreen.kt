package ai.zalberia.app.feature.recent.ui

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared as a top-level value so call sites pass the same lambda instance instead of allocating a
 * new one on every recomposition; renders an empty Text rather than nothing.
 */
internal val EmptyText: @Composable () -> Unit = { Text("") }

/**
 * The auto-mirrored arrow flips for right-to-left layouts; the description comes from resources so
 * screen readers announce it localized.
 */
internal val BackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back)
    )
}

internal val EditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.common_edit)
    )
}

/**
 * Typed with a RowScope receiver so it fits a Button-style content slot directly.
 */
internal val CopyLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_copy))
}

internal val UploadAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_upload_again))
}

internal val ShareLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_share))
}

internal val DownloadAudioLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_audio))
}

internal val DownloadAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_again))
}

internal val DownloadImageLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.recent_download_image))
}

/**
 * Forces onPrimary, so this label only reads correctly on a primary-colored container.
 */
internal val CloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.recent_close), color = MaterialTheme.colorScheme.onPrimary)
}
