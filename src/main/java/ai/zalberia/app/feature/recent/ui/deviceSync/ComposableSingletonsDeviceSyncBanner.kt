/*
 * Holds a composable lambda in row scope that shows the localized close label as text, so it can
 * serve as a button's content.
 */
package ai.zalberia.app.feature.recent.ui.deviceSync

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val lambda276044804: @Composable (RowScope.() -> Unit) =
    { Text(
            stringResource(R.string.common_close) ) }
