/*
 * Shows a snackbar whose text is the device binding failure prefix string formatted with the given
 * message.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showDeviceBindingFailed(
    context: Context,
    message: String
) {
    showSnackbar(context.getString(R.string.device_binding_failed_prefix, message))
}
