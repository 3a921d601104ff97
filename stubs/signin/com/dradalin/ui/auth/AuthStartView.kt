// Stand-in for the sign-in SDK: the auth flow's first view (email -> a code on the next view, or
// Google at once) and its help view.
package com.dradalin.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.onSuccess
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.composition.AuthStateLocal
import com.dradalin.ui.core.finishSignIn
import com.dradalin.ui.core.sendEmailCode
import kotlinx.coroutines.launch

@Composable
fun AuthStartView(onSuccess: () -> Unit) {
    val backStack = AuthStateLocal.current.backStack
    val scope = rememberCoroutineScope()
    StandInStep(
        title = "Sign in",
        action = "Continue",
        inputLabel = "Email address",
        onAction = { email ->
            sendEmailCode(email) ?: run {
                backStack.add(AuthDestination.SignInFactorOne(Factor(strategy = "email_code", safeIdentifier = email)))
                null
            }
        },
    ) {
        TextButton(onClick = {
            scope.launch {
                SignIn.authenticateWithRedirect(SignIn.AuthenticateWithRedirectParams.OAuth(OAuthProvider.GOOGLE))
                    .onSuccess { finishSignIn(onSuccess) }
            }
        }) { Text("Continue with Google") }
    }
}

@Composable
internal fun SignInGetHelpEntry() {
    val backStack = AuthStateLocal.current.backStack
    StandInStep(title = "Get help", action = "Back to sign in", onAction = {
        backStack.removeLastOrNull()
        null
    })
}
