/*
 * Supplies shared composable content for the device detail screen, where each property is a lambda
 * that emits one icon or one localized text label. The values are created once with the object, so
 * passing them to slots avoids building new lambdas on each recomposition. Labels and content
 * descriptions are resolved from string resources when the lambda composes, so they follow the
 * current locale.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsDeviceDetailScreen {
    val `lambda-1` =
        @Composable {
            // Uses the auto-mirrored arrow, which flips direction in right-to-left layouts, unlike
            // the plain arrow on the activation screen.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.common_back),
            )
        }
    val `lambda-2` =
        @Composable {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(id = R.string.common_refresh),
            )
        }
    val `lambda-3`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_save))
        }
    val `lambda-4`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_cancel))
        }
    val `lambda-5` =
        @Composable {
            Text(stringResource(id = R.string.device_rename_title))
        }
    val `lambda-6` =
        @Composable {
            // The fixed white tint ignores the surrounding content color, so this icon is visible
            // only on a dark or coloured background.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(id = R.string.common_rename),
                tint = Color.White,
            )
        }
    val `lambda-7` =
        @Composable {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = stringResource(id = R.string.common_settings),
            )
        }
}
