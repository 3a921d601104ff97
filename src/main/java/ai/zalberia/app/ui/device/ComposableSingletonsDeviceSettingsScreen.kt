/*
 * Provides shared composable content for the device settings screen: a title, back, increase and
 * decrease icons, and text renderers for option values. Three of the lambdas take an option string
 * and show the label that their helper derives from it, so the same lambda can be called once per
 * option.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsDeviceSettingsScreen {
    val `lambda-1` =
        @Composable {
            Text(stringResource(id = R.string.device_settings_title))
        }
    val `lambda-2` =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.common_back),
            )
        }
    /**
     * Passes the raw option through whiteNoiseLabel and shows the result, and the next two lambdas
     * follow the same pattern for interactive and shake modes.
     */
    val `lambda-3` =
        @Composable { option: String ->
            Text(whiteNoiseLabel(option))
        }
    val `lambda-4` =
        @Composable { option: String ->
            Text(interactiveModeLabel(option))
        }
    val `lambda-5` =
        @Composable { option: String ->
            Text(shakeModeLabel(option))
        }
    val `lambda-6` =
        @Composable {
            Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = stringResource(id = R.string.device_settings_action_decrease),
            )
        }
    val `lambda-7` =
        @Composable {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(id = R.string.device_settings_action_increase),
            )
        }
    /**
     * Shows the given string unchanged, with no resource lookup or label mapping, unlike the three
     * option renderers above.
     */
    val `lambda-8` =
        @Composable { it: String ->
            Text(text = it)
        }
}
