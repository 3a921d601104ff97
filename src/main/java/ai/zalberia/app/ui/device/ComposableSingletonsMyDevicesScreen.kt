/*
 * Holds eight fixed composable lambdas for the devices UI: a title, back and refresh icons, button
 * and dialog labels, and a swipe-delete background. Each text lambda resolves its string resource
 * when it is composed, not when the object is created, so the current locale applies.
 */
package ai.zalberia.app.ui.device

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Lambda-memoization holder for [MyDevicesScreen]. Each `internal val` is the
 * composable lambda for the matching literal in [MyDevicesScreen]; hoisting them
 * here gives them stable identity across recompositions + call sites.
 */
internal object ComposableSingletonsMyDevicesScreen {
    internal val myDevicesTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.device_my_devices_title))
    }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and contentDescription gives screen
     * readers a localized label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = stringResource(R.string.common_refresh))
    }
    /**
     * The RowScope receiver lets this be passed where a slot expects RowScope content, such as
     * Material3 button content.
     */
    internal val bindNewText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_bind_new))
    }
    /**
     * DeleteSwipeBackground ignores the RowScope receiver; the receiver only makes the lambda's
     * type match a RowScope slot.
     */
    internal val deleteSwipeBackground: @Composable RowScope.() -> Unit = {
        DeleteSwipeBackground()
    }
    internal val removeActionText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_remove_action))
    }
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_cancel))
    }
    /**
     * This has no RowScope receiver, unlike the label lambdas above it, so it fits a plain () ->
     * Unit slot.
     */
    internal val removeTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.device_remove_title))
    }
}
