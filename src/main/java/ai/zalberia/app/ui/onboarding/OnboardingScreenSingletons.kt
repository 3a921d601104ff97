/*
 * Defines a shared sign-in button label as a composable lambda with a RowScope receiver, fitting a
 * button's content slot. It renders the localized sign-in string in white, semibold title-medium
 * type.
 */
package ai.zalberia.app.ui.onboarding

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

internal val signInButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.onboarding_sign_in),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}
