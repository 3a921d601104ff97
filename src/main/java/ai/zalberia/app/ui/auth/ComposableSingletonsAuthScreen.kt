/*
 * Holds one reusable composable lambda for each piece of auth-screen button or field content. Each
 * is built once with a fixed integer key and tracked set to false, so callers get the same object
 * on every recomposition. Lambdas that take a RowScope fill button rows with icons or labels.
 * Those without it draw the muted email or lock icons. Every body tests the changed bits through
 * shouldExecute, draws when it must, and otherwise skips to the group end so the earlier output
 * stays.
 */
package ai.zalberia.app.ui.auth

import ai.zalberia.app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the auth screen's buttons and text fields.
internal object ComposableSingletonsAuthScreen {
    // Back arrow with "password sign in" label.
    internal val passwordSignInBackLabel = composableLambdaInstance(
        key = -1826217698,
        tracked = false,
    ) { _: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // Drawing is bypassed only when the masked bits equal 16 and the composer permits
            // skipping; any other value runs this branch.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // A 6 dp gap separates the 18 dp arrow from the label that follows.
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = stringResource(id = R.string.auth_password_sign_in))
        } else {
            // Skipping keeps the icon, spacer and text from the last run in place without
            // rebuilding them.
            composer.skipToGroupEnd()
        }
    }
    /**
     * Email icon content with no RowScope parameter, so only the low two bits of changed are
     * tested, and 2 marks the skippable case.
     */
    internal val emailIcon = composableLambdaInstance(
        key = 594500283,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            Icon(imageVector = Icons.Outlined.Email, contentDescription = null, tint = AuthMuted)
        } else {
            composer.skipToGroupEnd()
        }
    }
    /**
     * Lock icon content, using the same two-bit check and AuthMuted tint as the email icon.
     */
    internal val lockIcon = composableLambdaInstance(
        key = -2063814222,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            Icon(imageVector = Icons.Outlined.Lock, contentDescription = null, tint = AuthMuted)
        } else {
            composer.skipToGroupEnd()
        }
    }
    /**
     * Label content for switching to code sign-in, in semibold labelLarge.
     */
    internal val codeSignInLabel = composableLambdaInstance(
        key = -559528350,
        tracked = false,
    ) { _: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            Text(
                text = stringResource(id = R.string.auth_sign_in_with_code),
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
    /**
     * An email icon identical to the one above, but a distinct instance with its own key.
     */
    internal val codeEmailIcon = composableLambdaInstance(
        key = -288633579,
        tracked = false,
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            Icon(imageVector = Icons.Outlined.Email, contentDescription = null, tint = AuthMuted)
        } else {
            composer.skipToGroupEnd()
        }
    }
    /**
     * Resend-code label in the default text style, unlike the other two labels here, which use
     * semibold labelLarge.
     */
    internal val resendCodeLabel = composableLambdaInstance(
        key = 2122586684,
        tracked = false,
    ) { _: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            Text(
                text = stringResource(id = R.string.auth_resend_code),
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
    /**
     * Label for returning to password sign-in, styled the same as the code sign-in label.
     */
    internal val backToPasswordSignInLabel = composableLambdaInstance(
        key = -334374194,
        tracked = false,
    ) { _: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            Text(
                text = stringResource(id = R.string.auth_back_to_password_sign_in),
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
