// Stand-in for the sign-in SDK: the forgot-password view; its one way to reset is an email code.
package com.dradalin.ui.signin.password.forgot

import androidx.compose.runtime.Composable
import com.dradalin.ui.core.StandInStep

@Composable
fun SignInFactorOneForgotPasswordView(onForgotPasswordFactorOneSelected: () -> Unit, onSuccess: () -> Unit) {
    StandInStep(title = "Forgot password?", action = "Reset with an email code", onAction = {
        onForgotPasswordFactorOneSelected()
        null
    })
}
