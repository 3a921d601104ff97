// Stand-in for the sign-in SDK: the new-password view. The stand-in keeps no passwords: any
// non-empty one finishes the sign-in.
package com.dradalin.ui.signin.password.reset

import androidx.compose.runtime.Composable
import com.dradalin.ui.core.StandInStep
import com.dradalin.ui.core.finishSignIn

@Composable
fun SignInSetNewPasswordView(onSuccess: () -> Unit) {
    StandInStep(title = "Set a new password", action = "Set password", inputLabel = "New password", onAction = { password ->
        if (password.isEmpty()) {
            "Enter a new password."
        } else {
            finishSignIn(onSuccess)
            null
        }
    })
}
