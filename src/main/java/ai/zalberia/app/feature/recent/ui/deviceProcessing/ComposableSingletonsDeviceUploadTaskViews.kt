/*
 * Holds a composable lambda in row scope that shows the localized retry label as text, so it can
 * serve as a button's content.
 */
package ai.zalberia.app.feature.recent.ui.deviceProcessing

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val lambda1634888042: @Composable (RowScope.() -> Unit) =
    { Text(
            stringResource(R.string.common_retry) ) }
