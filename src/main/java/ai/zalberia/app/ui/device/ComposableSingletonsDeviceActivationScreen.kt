/*
 * Holds ready-made composable content for the device activation screen, with each property a
 * lambda that renders one localized label or the back arrow icon. Each lambda is built once, when
 * the object is first used, and then shared by every caller. The ones typed with a RowScope
 * receiver fit row-based slots such as button content. The untyped ones are plain no-argument
 * composables.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsDeviceActivationScreen {
    val `lambda-1` =
        @Composable {
            Text(stringResource(id = R.string.device_setup_title))
        }
    val `lambda-2` =
        @Composable {
            // The content description comes from a string resource, so screen readers announce the
            // localized word.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(id = R.string.common_back),
            )
        }
    val `lambda-3`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_ok))
        }
    val `lambda-4`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_retry))
        }
    val `lambda-5`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_cancel))
        }
    /**
     * Renders the same retry text as lambda-4 but is a separate instance, so each call site keeps
     * its own value.
     */
    val `lambda-6`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.common_retry))
        }
    val `lambda-7`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.device_stop_scan))
        }
    val `lambda-8` =
        @Composable {
            Text(stringResource(id = R.string.device_ssid))
        }
    val `lambda-9` =
        @Composable {
            Text(stringResource(id = R.string.device_password))
        }
    val `lambda-10`: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(id = R.string.device_send_configuration))
        }
}
